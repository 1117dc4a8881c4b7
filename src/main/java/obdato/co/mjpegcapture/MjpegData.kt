/*
 * Holds one MJPEG frame's bytes along with its width and height.
 */
package obdato.co.mjpegcapture

data class MjpegData(
    val data: ByteArray,
    val width: Int,
    val height: Int
)
