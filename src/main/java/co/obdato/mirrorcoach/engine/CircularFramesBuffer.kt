package co.obdato.mirrorcoach.engine

import android.media.MediaCodec
import java.nio.ByteBuffer

class CircularFramesBuffer {

    // Size of a single data entry in bytes
    val singleDataSize = 28

    // Main buffer for frame metadata, up to 10000 entries of singleDataSize
    val dataByteBuffer: ByteBuffer = ByteBuffer.allocateDirect(10000 * singleDataSize) // for each frame

    // Pointer to the current frame in the frames array
    var currentIndex: Int = 0

    // Fixed-size buffer to store raw video data (20MB)
    var videoByteBufferSize = 20971520
    val videoByteBuffer: ByteBuffer = ByteBuffer.allocateDirect(videoByteBufferSize)

    // Pointer to the offset in videoByteBuffer (0 to 20MB), reset after filling the buffer, starting from 0 again
    var currentVideoOffset: Int = 0


    // Pointer to the current sample in the audio array
    var currentAudioOffset: Int = 0


    fun push(frameData: FrameData, bufferInfo: MediaCodec.BufferInfo) {

        // A frame without data is skipped and takes no index.
        val frameBytes = frameData.data ?: return
        val width = frameData.width
        val height = frameData.height
        val flags = bufferInfo.flags
        val pts = bufferInfo.presentationTimeUs
        // Byte offset of this frame's 28-byte record, e.g. index 3 gives 84; the record holds
        // 4+4+8+4+4+4 = 28 bytes.
        val currentIndexTemp = currentIndex * singleDataSize
        val frameSize = frameBytes.size

        // Check if current offset plus frame size exceeds buffer capacity
        if (currentVideoOffset + frameSize > videoByteBufferSize) {
            // Wrapping can overwrite bytes of earlier frames whose records still point at them.
            currentVideoOffset = 0 // Reset offset to start
        }

        // Write the frame at the recorded start offset
        videoByteBuffer.position(currentVideoOffset)
        videoByteBuffer.put(frameBytes)
        dataByteBuffer.position(currentIndexTemp)
        // 1. start (int)
        dataByteBuffer.putInt(currentVideoOffset)
        // 2. size (int)
        dataByteBuffer.putInt(frameSize)
        // 3. pts (long)
        dataByteBuffer.putLong(pts)
        // 4. flags (int)
        dataByteBuffer.putInt(flags)
        // 5. width (int)
        dataByteBuffer.putInt(width)
        // 6. height (int)
        dataByteBuffer.putInt(height)
        // Update the current offset for the next frame
        currentVideoOffset += frameSize
        // Wraps after 10000 entries, like the video offset, so the records stay inside
        // dataByteBuffer
        currentIndex = (currentIndex + 1) % 10000
    }

    fun pop() {

    }

    fun peek() {

    }

}
