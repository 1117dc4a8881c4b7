/*
 * Uses CameraManager to find the first camera whose lens facing equals the direction's api2 value,
 * then passes CameraData built from its characteristics, tagged with api 2 and that direction, to
 * the handler. The camera is never opened; only its characteristics are read while the shared
 * permit is held.
 */
package obdato.co.cameraview.info

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.extensions.CameraDataExt
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

object CameraInfo2 : CameraInfo {

    private val cameraOpenCloseLock = Semaphore(1)

    override fun getInfo(context: Context, cameraDirection: CameraDirection, handler:(CameraData) -> Unit){
        getInfo(cameraDirection, context){
            handler(it)
        }
    }

    private fun getInfo(cameraDirection: CameraDirection, context:Context, handler:(CameraData) -> Unit){
        cameraOpenCloseLock.tryAcquire(7500, TimeUnit.MILLISECONDS)
        val manager =  context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Cameras are tried in the order the manager lists them; if none matches, the handler is
        // never called.
        for (cameraId in manager.cameraIdList) {
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING)
            if (cOrientation == null || cOrientation != cameraDirection.api2){continue}
            val cameraData = CameraDataExt.getCameraData(characteristics)
            cameraData.api = 2
            cameraData.direction = cameraDirection
            handler(cameraData)
            // Stops at the first match, so the handler runs at most once.
            break
        }
        cameraOpenCloseLock.release()
    }

}
