package obdato.co.cameraview.extensions

import android.media.Image

/**
 * Copies the Y plane row by row, then interleaves V and U for each 2x2 block, so the output holds
 * full luma followed by VU pairs. Row and pixel strides are followed, so padding is left out.
 */
fun Image.yuv420_888ToNV21ByteArray(): ByteArray {
    val yPlane = planes[0]
    val vPlane = planes[2]
    val uPlane = planes[1]
    val yBuffer = yPlane.buffer
    val vBuffer = vPlane.buffer
    val uBuffer = uPlane.buffer
    val nv21 = ByteArray(width * height * 3 / 2)
    var offset = 0
    for (row in 0 until height) {
        for (col in 0 until width) {
            nv21[offset++] = yBuffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
        }
    }
    for (row in 0 until height / 2) {
        for (col in 0 until width / 2) {
            nv21[offset++] = vBuffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
            nv21[offset++] = uBuffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
        }
    }
    return nv21
}
