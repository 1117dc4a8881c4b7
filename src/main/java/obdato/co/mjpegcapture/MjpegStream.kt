package obdato.co.mjpegcapture

import android.os.Handler
import android.os.Looper
import android.util.Log

class MjpegStream {
    /** Internal flag used by running of the streams loop */
    var running: Boolean = false

    /**
     * Start receiving the byte array stream
     * @param url The URL that is streaming the MJPEG
     * @param callback To be called when the next MjpegData is available
     */
    fun startStream(url: String, callback: (MjpegData?, Exception?) -> Unit) {
        running = true
        MjpegInputStream.read(
            url,
            object : MjpegInputStream.MJpegListener {
                override fun onStream(stream: MjpegInputStream) {
                    val t = Thread(Runnable {
                        // The handler targets the main looper so every callback runs on the UI
                        // thread while frames are read off it.
                        val handlerThread = Looper.getMainLooper()
                        val handler = Handler(handlerThread)
                        // The loop exits only once stopStream clears running; a frame already
                        // posted may still reach the callback afterwards.
                        while (running) {
                            try {
                                val data = stream.readMjpegFrame()
                                // Each successfully read frame is posted separately, so a slow
                                // callback lets posts queue up on the main thread.
                                handler.post { callback(data, null) }
                            } catch (e: Exception) {
                                // a failed frame read is skipped; the loop keeps reading while running
                            }
                        }
                    })
                    t.start()
                }

                override fun onError(exception: Exception) {
                    Log.e("MJPegstream", exception.toString())
                    // Unlike frames, the error callback is not posted through the handler, so it
                    // runs on whatever thread reports the error.
                    callback(null, exception)
                }
            },
            10000
        )
    }

    /**
     * Stop receiving the streams data
     */
    fun stopStream() {
        // The stream is closed before the flag is cleared, so a blocked read in the loop may throw
        // and be swallowed before the loop sees running as false.
        MjpegInputStream.closeStream()
        running = false
    }

}
