/*
 * Contract for reading a camera's data for one direction and delivering it through a callback.
 */
package obdato.co.cameraview.info

import android.content.Context
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection

interface CameraInfo {
     fun getInfo(context: Context, cameraDirection: CameraDirection, handler:(CameraData) -> Unit)
}
