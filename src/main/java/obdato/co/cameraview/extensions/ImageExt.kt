package obdato.co.cameraview.extensions

import android.media.Image

/**
 * Copies the Y plane, then the V plane, then the U plane end to end, so the output holds full luma
 * followed by V before U chroma.
 */
fun Image.yuv420_888ToNV21ByteArray(): ByteArray {
    val yBuffer = planes[0].buffer
    val vBuffer = planes[2].buffer
    val uBuffer = planes[1].buffer
    val ySize = yBuffer.remaining()
    val vSize = vBuffer.remaining()
    val uSize = uBuffer.remaining()
    // Sized from each buffer's remaining bytes, so any row or pixel stride padding in the planes
    // is copied along with the pixels.
    val nv21 = ByteArray(ySize + vSize + uSize)
    yBuffer.get(nv21,0, ySize)
    vBuffer.get(nv21, ySize, vSize)
    uBuffer.get(nv21, ySize + vSize, uSize)
    return nv21
}
