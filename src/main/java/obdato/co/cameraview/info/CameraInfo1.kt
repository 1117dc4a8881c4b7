/*
 * Opens the legacy android.hardware.Camera for a direction, turns its parameters into CameraData
 * tagged with api 1 and that direction, passes it to the handler and then releases the camera. The
 * singleton shares one camera reference and one permit across calls, and both opening and closing
 * take that permit.
 */
package obdato.co.cameraview.info

import android.content.Context
import android.hardware.Camera
import android.util.Log
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.extensions.toCameraData
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

object CameraInfo1 : CameraInfo{

    private const val TAG = "CameraInfo1"
    private var camera: Camera? = null
    private val cameraOpenCloseLock = Semaphore(1)

    override fun getInfo(context: Context, cameraDirection: CameraDirection, handler:(CameraData) -> Unit){
        getCameraDataSync(cameraDirection){
            handler(it)
        }
        // Runs after the handler returns, so the camera stays open only while its data is read.
        closeCamera()
    }

    private fun getCameraDataSync(cameraDirection: CameraDirection, handler:(CameraData) ->Unit){


        // Releases any camera left from an earlier call; this has to finish first because it takes
        // and returns the same permit acquired next.
        closeCamera()
        cameraOpenCloseLock.tryAcquire(7500, TimeUnit.MILLISECONDS)
        Log.d(TAG, "getting data sync, dir: ${cameraDirection.api1} ")
        camera = Camera.open(cameraDirection.api1)
        val parameters = camera?.parameters
        val cameraData = parameters?.toCameraData()
        cameraData?.api = 1
        cameraData?.direction = cameraDirection
        handler(cameraData!!)
        cameraOpenCloseLock.release()
    }

    private fun closeCamera(){
        cameraOpenCloseLock.tryAcquire(7500, TimeUnit.MILLISECONDS)
        camera?.setPreviewDisplay(null)
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
        Log.d(TAG, "closed camera")
        cameraOpenCloseLock.release()
    }

}
