/*
 * Copies the first plane of a captured image into a new byte array, then closes the image to
 * release it.
 */
package obdato.co.cameraview.wrappers

import android.media.Image

class ImageSaver(private val image: Image) : Runnable {

    override fun run() {
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        image.close()
    }

    companion object {
        private const val TAG = "ImageSaver"
    }
}
