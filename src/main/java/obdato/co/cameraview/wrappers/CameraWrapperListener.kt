/*
 * Callbacks through which a camera wrapper reports opening, frames, errors and recording; the
 * recording callbacks have empty defaults, so implementers may skip them.
 */
package obdato.co.cameraview.wrappers

import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraFrame

interface CameraWrapperListener {
  fun onCameraOpened(cameraData: CameraData)
  fun onCameraClosed()
  fun onPreviewFrame(frame: CameraFrame)

  fun onError(description: String?, error: Error? = null, exception: Exception? = null)
  fun onFailedToOpen()
  fun onStartedRecording() {}

  fun onFinishedRecording(absPath: String?) {}
}
