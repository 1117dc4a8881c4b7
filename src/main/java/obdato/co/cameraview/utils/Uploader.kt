package obdato.co.cameraview.utils

import android.util.Log
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class Uploader {
    fun uploadByteArrayToServer(byteArray: ByteArray, fileName: String) {
        // Runnable that posts image to the server
        Thread(Runnable {
            val HOST_NAME = "uploads.example"
            val CRLF = "\r\n"
            val UPLOAD_URL = "https://$HOST_NAME/camera_tests/upload.php"
            try {
                // Open the connection and enter POST parameters
                val urlc = URL(UPLOAD_URL).openConnection() as HttpURLConnection
                with(urlc) {
                    doInput = true
                    doOutput = true
                    useCaches = false
                    requestMethod = "POST"
                    setRequestProperty("Connection", "Keep-Alive")
                    setRequestProperty("ENCTYPE", "multipart/form-data")
                    // This boundary must match the "*****" delimiters written into the body below.
                    setRequestProperty("Content-Type", "multipart/form-data;boundary=*****")
                    setRequestProperty("file", fileName)
                }
                var outputStream = DataOutputStream(urlc.outputStream)
                // Body layout: delimiter, part headers, blank line, raw bytes, closing delimiter
                // ending in "--".
                outputStream.writeBytes("--" + "*****")
                outputStream.writeBytes(CRLF)
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"$fileName\"$CRLF")
                outputStream.writeBytes(CRLF)

                outputStream.write(byteArray)
                outputStream.writeBytes(CRLF)

                outputStream.writeBytes("--" + "*****" + "--" + CRLF)
                // Reading responseCode completes the request, so everything before it forms the
                // body; the later flush and close come after the request was already sent. Only an
                // OK status is logged.
                if (urlc.responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d(Uploader::class.simpleName, "sent to servder!")
                }

                outputStream.flush()
                outputStream.close()
            } catch (e: IOException) {
                // No network or no server: the upload is dropped and the app goes on
                Log.e(Uploader::class.simpleName, e.toString())
            }

        }).start()

    }
}
