/*
 * Routes a camera metadata request to CameraInfo1 or CameraInfo2 by api number, forwarding each
 * CameraData result to the caller's handler.
 */
package obdato.co.cameraview

import android.content.Context
import android.hardware.camera2.CameraAccessException
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.info.CameraInfo1
import obdato.co.cameraview.info.CameraInfo2
import java.io.IOException

object CameraMetaData {
    @Throws(CameraAccessException::class, IOException::class, InterruptedException::class)
    fun getInfo(api: Int, cameraDirection: CameraDirection, context: Context, handler: (cameraData: CameraData) -> Unit) {
        // Only 1 picks CameraInfo1; any other value, such as 2 or 0, goes to CameraInfo2.
        if (api == 1) {
            CameraInfo1.getInfo(context, cameraDirection) { handler(it) }
        } else CameraInfo2.getInfo(context, cameraDirection) { handler(it) }
    }

}
