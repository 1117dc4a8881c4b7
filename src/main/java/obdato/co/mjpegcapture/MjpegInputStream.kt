/*
 * Pulls complete JPEG images out of an HTTP multipart stream. readMjpegFrame skips to the start
 * marker, reads the frame by length or up to the end marker, and returns it only when
 * BitmapFactory can read a size from it. The companion connects off the calling thread and keeps
 * the last opened stream so closeStream() can close it from elsewhere.
 */
package obdato.co.mjpegcapture

import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads a multipart (multipart/x-mixed-replace) MJPEG HTTP stream one JPEG frame at a time. A part's
 * Content-Length is used when its headers give one; otherwise the frame ends at the JPEG end marker.
 */
class MjpegInputStream(input: InputStream) : DataInputStream(BufferedInputStream(input, FRAME_MAX_LENGTH)) {

    interface MJpegListener {
        fun onStream(stream: MjpegInputStream)
        fun onError(exception: Exception)
    }

    fun readMjpegFrame(): MjpegData {
        // Part boundary and headers come before the JPEG start marker (FF D8).
        val header = ByteArrayOutputStream()
        // Reading one byte ahead lets the two-byte marker be matched; bytes before it, boundary
        // and CRLFs included, become the header text.
        var previous = readByteOrThrow()
        while (true) {
            val current = readByteOrThrow()
            if (previous == 0xFF && current == 0xD8) break
            header.write(previous)
            previous = current
        }
        // ISO-8859-1 maps each byte to one character, so the header text can be searched whatever
        // it holds; a part without Content-Length falls back to the marker search.
        val contentLength = CONTENT_LENGTH.find(header.toString("ISO-8859-1"))?.groupValues?.get(1)?.toInt()
        val frame = ByteArrayOutputStream(contentLength ?: FRAME_MAX_LENGTH / 8)
        frame.write(0xFF)
        frame.write(0xD8)
        if (contentLength != null) {
            // The two marker bytes are already written, so two fewer remain: a Content-Length of
            // 5000 reads 4998 more.
            val rest = ByteArray(contentLength - 2)
            readFully(rest)
            frame.write(rest)
        } else {
            // Without this reset, previous would still hold the 0xFF of the start marker, and a D9
            // read next would end the frame at once.
            previous = -1
            while (true) {
                val current = readByteOrThrow()
                frame.write(current)
                if (previous == 0xFF && current == 0xD9) break
                previous = current
            }
        }
        val data = frame.toByteArray()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // The bounds-only decode reads the size without pixels; a frame it cannot size is
        // rejected.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("No frame size in the JPEG")
        return MjpegData(data, bounds.outWidth, bounds.outHeight)
    }

    private fun readByteOrThrow(): Int {
        val value = read()
        if (value < 0) throw EOFException("The MJPEG stream ended")
        return value
    }

    companion object {
        private const val FRAME_MAX_LENGTH = 400_000
        private val CONTENT_LENGTH = Regex("Content-Length:\\s*(\\d+)", RegexOption.IGNORE_CASE)

        @Volatile
        private var current: MjpegInputStream? = null

        /**
         * Connects on a new thread and hands the open stream, or the failure, to the listener on
         * that thread.
         */
        fun read(url: String, listener: MJpegListener, timeoutMs: Int) {
            Thread {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = timeoutMs
                    connection.readTimeout = timeoutMs
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException("HTTP ${connection.responseCode} from $url")
                    }
                    val stream = MjpegInputStream(connection.inputStream)
                    current = stream
                    listener.onStream(stream)
                } catch (e: Exception) {
                    listener.onError(e)
                }
            }.start()
        }

        fun closeStream() {
            try {
                current?.close()
            } catch (e: IOException) {
            }
            current = null
        }
    }
}
