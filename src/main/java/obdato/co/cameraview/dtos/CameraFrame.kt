/*
 * Carries one camera frame's bytes, geometry, format and camera index, stamped with
 * System.nanoTime at construction.
 */
package obdato.co.cameraview.dtos

import obdato.co.cameraview.utils.CameraUtils

import java.text.SimpleDateFormat
import java.util.Calendar

data class CameraFrame(val data: ByteArray?, val width: Int, val height: Int, val orientation: Int, val format: Int, val index: Int) {
    var timestamp = System.nanoTime()
    var cameraIndex = index

    var api:Int = 0

    fun clone(): CameraFrame {
        // Copies the byte array and keeps the original timestamp rather than a fresh one; api
        // starts again at 0.
        return CameraFrame(data?.clone(), width, height, orientation, format, index).apply { timestamp = this@CameraFrame.timestamp }
    }

    fun createFileName():String = "${CameraUtils.deviceName}_${width}_${height}_${orientation}_${format}_${SimpleDateFormat("MM_dd_HH:mm:ss").format(Calendar.getInstance().time)}"
}
