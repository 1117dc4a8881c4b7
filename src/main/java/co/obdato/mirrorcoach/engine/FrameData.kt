/*
 * Holds one frame's bytes with its size, timestamp and compression flag; clone copies the byte
 * array.
 */
package co.obdato.mirrorcoach.engine

class FrameData(
    val data: ByteArray?,
    val width: Int,
    val height: Int,
    val timestamp: Long,
    val isCompressed: Boolean
) {
    fun clone()
        = FrameData(data?.clone(), width, height, timestamp, isCompressed)
}
