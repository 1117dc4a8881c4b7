/*
 * Event contract for CameraView callbacks; onOpened, onPreviewFrame, onFailToOpen and
 * onRejectedPermission must be implemented, while the other methods have empty defaults.
 */
package obdato.co.cameraview

import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraFrame

interface CameraViewListener {
    fun onError(description: String?, error: Error? = null, exception: Exception? = null) {}
    fun onOpened(cameraData: CameraData)
    fun onPreviewStarted(frame: CameraFrame) {}
    fun onPreviewFrame(frame: CameraFrame)
    fun onStartedRecording() {}
    fun onFinishedRecording(absPath: String?) {}
    fun onFailToOpen()
    fun onRejectedPermission()
}
