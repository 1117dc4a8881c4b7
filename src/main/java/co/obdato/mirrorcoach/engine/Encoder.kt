/*
 * Encodes frames drawn onto an input Surface into AVC and hands each encoded frame to a listener.
 * The constructor builds the format, starts a dedicated thread and registers the callbacks on it,
 * so onEncodedFrame runs on that thread, not the caller's. Callers draw into surface, which exists
 * only after the constructor succeeds. Output arrives asynchronously as copied byte arrays wrapped
 * in EncodedData. The output format reported by the codec is kept for getMediaFormat, and release
 * stops the codec and ends the thread.
 */
package co.obdato.mirrorcoach.engine

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

class Encoder(
    val width: Int,
    val height: Int,
    val listener: Listener
) {
    companion object {
        const val TAG = "VideoDelay_Encoder"
        const val mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
    }
    @Volatile
    lateinit var encoder: MediaCodec
    lateinit var surface: Surface
    private val handler: Handler
    private var mediaFormat: MediaFormat? = null
    @Volatile
    var ended = false

    interface Listener {
        fun onEncodedFrame(encodedData: EncodedData)
    }

    init {
        Log.d(TAG, "Encoder init")
        val handlerThread = HandlerThread("encoder_thread")
        handlerThread.priority = Thread.MAX_PRIORITY
        handlerThread.start()
        handler = Handler(handlerThread.looper)

        val format = MediaFormat.createVideoFormat(mimeType, width, height)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        // Bit rate scales with pixel count at 30 bits per pixel per second; 1280×720 gives
        // 27,648,000 bits/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 30)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        // An interval of 0 asks for every frame to be a key frame, so each output frame can be
        // decoded on its own.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0)
        try {
            encoder = MediaCodec.createEncoderByType(mimeType)
            encoder.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, inputBufferId: Int) {
                    Log.d(TAG, "onInputBufferAvailable $inputBufferId")
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    synchronized(encoder) {
                        if (ended)
                            return

                        // Config buffers carry codec setup data rather than a frame, so they are
                        // released without reaching the listener.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.d(TAG, "video encoder: codec config buffer")
                            codec.releaseOutputBuffer(index, false)
                            return
                        }
                        val outputBuffer = codec.getOutputBuffer(index) ?: return
                        // The bytes are copied out because the output buffer belongs to the codec
                        // again once it is released below.
                        val array = ByteArray(outputBuffer.remaining())
                        outputBuffer.get(array)
                        listener.onEncodedFrame(EncodedData(array, info, width, height, info.presentationTimeUs))
                        codec.releaseOutputBuffer(index, true)
                    }
                }

                override fun onError(mediaCodec: MediaCodec, e: MediaCodec.CodecException) {
                    Log.e(TAG, "onOutputBufferAvailable ${e.message}")
                }

                override fun onOutputFormatChanged(
                    mediaCodec: MediaCodec,
                    mediaFormat: MediaFormat
                ) {
                    Log.d(TAG, "onOutputFormatChanged mediaFormat: $mediaFormat")
                    this@Encoder.setMediaFormat(mediaFormat)
                }
            }, handler)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            surface = encoder.createInputSurface()
            encoder.start()
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "")
        }

    }

    fun release() {
        synchronized(encoder) {
            Log.d(TAG, "release, ${Thread.currentThread().name}")
            // Set under the same lock as the output callback, so a callback waiting on the lock
            // sees ended and skips the released codec.
            ended = true
            encoder.flush()
            encoder.stop()
            encoder.release()
        }
        handler.looper.quitSafely()
    }

    fun getMediaFormat(): MediaFormat? {
        return mediaFormat
    }

    fun setMediaFormat(mediaFormat: MediaFormat?) {
        this.mediaFormat = mediaFormat
    }
}
