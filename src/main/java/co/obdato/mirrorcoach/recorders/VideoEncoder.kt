/*
 * Turns NV21 camera frames into an H.264 MP4. encodeFrame swaps each frame's chroma, stamps it
 * from a 30 fps frame counter and drains ready output; the drain that first sees the output format
 * adds the track and starts the muxer, and samples are written only after that. Both public
 * methods are synchronized, and close() must come last since it releases codec and muxer.
 */
package co.obdato.mirrorcoach.recorders

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log

/**
 * Encodes NV21 camera frames to an AVC video in an MP4 file at fileName. The muxer track is added
 * when the codec reports its output format; close() ends the stream and finishes the file.
 */
class VideoEncoder(val width: Int, val height: Int, val fileName: String, orientationAngle: Int) {
  companion object {
    const val TAG = "VideoEncoder"
    const val mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
    private const val frameRate = 30
    private const val timeoutUs = 10_000L
  }

  private val codec: MediaCodec = MediaCodec.createEncoderByType(mimeType)
  private val muxer = MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
  private val info = MediaCodec.BufferInfo()
  private var trackIndex = -1
  private var frameIndex = 0L

  init {
    val format = MediaFormat.createVideoFormat(mimeType, width, height)
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
    // Bit rate is width × height × 30 bits per second: 640 × 480 gives 9,216,000.
    format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 30)
    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
    // A key frame every second.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    codec.start()
    muxer.setOrientationHint(orientationAngle)
  }

  @Synchronized
  fun encodeFrame(nv21: ByteArray) {
    val index = codec.dequeueInputBuffer(timeoutUs)
    if (index < 0) {
      Log.d(TAG, "no input buffer, frame dropped")
    } else {
      val input = codec.getInputBuffer(index) ?: return
      input.clear()
      // The codec takes NV12: the luma plane as it is, then each chroma pair as U before V.
      val lumaSize = width * height
      // The copy is cut to the input buffer's room, so an oversized frame loses its tail instead
      // of overflowing.
      val frame = nv21.copyOf(minOf(nv21.size, input.remaining()))
      // Stopping one short of the end keeps i + 1 inside the frame when its length is odd.
      for (i in lumaSize until frame.size - 1 step 2) {
        frame[i] = nv21[i + 1]
        frame[i + 1] = nv21[i]
      }
      input.put(frame)
      // Timestamps come from the frame count, not the clock: frame 3 at 30 fps is stamped 100,000
      // µs.
      codec.queueInputBuffer(index, 0, frame.size, frameIndex++ * 1_000_000L / frameRate, 0)
    }
    drain(false)
  }

  @Synchronized
  fun close() {
    val index = codec.dequeueInputBuffer(timeoutUs)
    if (index >= 0) {
      // The end-of-stream buffer is empty and stamped just after the last frame; drain(true) keeps
      // polling through timeouts until the codec hands it back.
      codec.queueInputBuffer(index, 0, 0, frameIndex * 1_000_000L / frameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
      drain(true)
    }
    codec.stop()
    codec.release()
    // muxer.stop() is only valid after a start, which happens only when the track is added.
    if (trackIndex >= 0) muxer.stop()
    muxer.release()
  }

  private fun drain(endOfStream: Boolean) {
    while (true) {
      val index = codec.dequeueOutputBuffer(info, timeoutUs)
      when {
        index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
        index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          trackIndex = muxer.addTrack(codec.outputFormat)
          muxer.start()
        }
        index >= 0 -> {
          val output = codec.getOutputBuffer(index)
          // Codec config travels in the track format, not as a sample.
          if (output != null && trackIndex >= 0 && info.size > 0 &&
              info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
            output.position(info.offset)
            output.limit(info.offset + info.size)
            muxer.writeSampleData(trackIndex, output, info)
          }
          codec.releaseOutputBuffer(index, false)
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
      }
    }
  }
}
