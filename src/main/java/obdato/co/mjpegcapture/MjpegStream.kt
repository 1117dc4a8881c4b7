package obdato.co.mjpegcapture

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException

class MjpegStream {
    /** Internal flag used by running of the streams loop */
    @Volatile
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
                        // The loop exits once stopStream clears running or the stream fails; a
                        // frame already posted may still reach the callback afterwards.
                        while (running) {
                            try {
                                val data = stream.readMjpegFrame()
                                // Each successfully read frame is posted separately, so a slow
                                // callback lets posts queue up on the main thread.
                                handler.post { callback(data, null) }
                            } catch (e: IOException) {
                                // The stream ended or the connection dropped: the loop ends, and
                                // the caller hears of it unless stopStream closed the stream.
                                if (running) handler.post { callback(null, e) }
                                running = false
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
        // The flag is cleared before the stream is closed, so the read this makes throw ends the
        // loop without being reported as an error.
        running = false
        MjpegInputStream.closeStream()
    }

}
