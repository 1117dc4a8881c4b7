/*
 * Decodes AVC frames onto a Surface and holds only the most recent encoded frame. Call setSurface
 * before init, because init configures the codec with whatever surface is held at that moment.
 * init starts a dedicated thread whose handler runs both the codec callbacks and the work posted
 * by addByteArray, so new input and input-buffer requests are handled in order on one thread. Each
 * free input buffer gets the latest array if its timestamp is new, and an empty buffer otherwise.
 * Every decoded frame is released straight to the surface, and release stops the codec and quits
 * the thread.
 */
package co.obdato.mirrorcoach.engine

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

class Decoder {
    companion object {
        const val TAG = "VideoDelay_Decoder"
        const val mimeType = MediaFormat.MIMETYPE_VIDEO_AVC
    }
    private var surface: Surface? = null
    var isReady = false
    /**
     * Timestamp of the last array queued to the codec; -1 lets any non-negative first pts through.
     */
    var previousTimestamp = -1L
    private var width = -1
    private var height = -1
    private var bitRate = 0
    lateinit var decoder: MediaCodec

    private var encoded: ByteArray? = null
    private var timestamp: Long = 0L

    private var ended = false

    val handlerThread = HandlerThread("decoder_thread")
    lateinit var handler: Handler

    /**
     * Runs on the decoder thread, so it is ordered with the codec callbacks; a newer array posted
     * before the codec asks for input replaces the older one, which is then never decoded.
     */
    fun addByteArray(array: ByteArray, pts: Long) {
        handler.post(Runnable {
            synchronized(decoder) {
                encoded = array
                timestamp = pts
            }
        })
    }

    fun init(width: Int, height: Int, format: MediaFormat) {
        handlerThread.priority = Thread.MAX_PRIORITY
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        this.width = width
        this.height = height
        this.bitRate = bitRate
        Log.d(TAG, "init surface: " + surface)

        try {
            decoder = MediaCodec.createDecoderByType(mimeType)
            decoder.setCallback(callback, handler)
            decoder.configure(format, surface, null, 0)
            decoder.start()
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "")
            return
        }
        isReady = true
    }

    fun release() {
        synchronized(decoder) {
            // Set under the lock so that a callback waiting on it afterwards returns instead of
            // touching the released codec; the surface passed to setSurface is released here too.
            ended = true
            surface?.release()
            decoder.flush()
            decoder.stop()
            decoder.release()
        }
        handlerThread.quitSafely()
    }

    private val callback: MediaCodec.Callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, inputBufferId: Int) {
            synchronized(decoder) {

                // With no array yet, the buffer is handed back empty, so the codec offers it again.
                (encoded ?: ByteArray(0)).let {
                    if (ended)
                        return@onInputBufferAvailable

                    // A repeated timestamp means this array was already queued, so it is not
                    // decoded twice and the buffer goes back empty.
                    if (it.isEmpty() || timestamp == previousTimestamp)
                        codec.queueInputBuffer(inputBufferId, 0, 0, 0, 0)
                    else {
                        previousTimestamp = timestamp

                        val inputBuffer = codec.getInputBuffer(inputBufferId) ?: return@onInputBufferAvailable
                        inputBuffer.put(it)
                        // Every frame is sent as a key frame with pts 0.
                        codec.queueInputBuffer(inputBufferId, 0, it.size, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                    }
                }
            }
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo
        ) {
            synchronized(decoder) {
                if (ended)
                    return@onOutputBufferAvailable

                if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d(TAG, "video decoder: codec config buffer")
                    codec.releaseOutputBuffer(index, false)
                    return
                }
                // Passing true renders the decoded frame onto the configured surface as the buffer
                // is released.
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
        }
    }

    fun getSurface(): Surface? {
        return surface
    }

    fun setSurface(surface: Surface?) {
        this.surface = surface
    }
}
