/*
 * Converts NV21 frames to ARGB through the native yuv2Rgb routine into one reused bitmap, which is
 * either returned or posted to an ImageView on the main thread; processingFrame is set for the
 * length of each conversion.
 */
package co.obdato.mirrorcoach.yuvconverters

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.widget.ImageView

/**
 *  uses native code
 */
class NativeYuvConverter(context: Context, width: Int, height: Int) : YuvRBGConverter {

    companion object {

        /**
         * Loads the "native" library when the class is initialized, so yuv2Rgb is bound before its
         * first call.
         */
        init {
            System.loadLibrary("native")
        }
        const val TAG = "NativeYuvConverter"
    }

    override var processingFrame : Boolean = false

    // Bitmap holding image converted to RGB
    private var bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    private var width = width
    private var height = height

    private val mainThreadHandler = Handler(context.mainLooper)

    /**
     * The same bitmap object comes back on every call, so a later conversion overwrites pixels a
     * caller may still hold.
     */
    override fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap {
        processingFrame = true
        if (width != this.width || height != this.height){
            bitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        yuv2Rgb(bitmap, data, width, height)
        processingFrame = false
        return bitmap
    }

    override fun nv21ToBitmapInPlace(data: ByteArray, imageView: ImageView, width: Int, height: Int) {
        processingFrame = true
        // A new bitmap is created whenever the frame size differs from the current one.
        if (width != bitmap.width || height != bitmap.height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        yuv2Rgb(bitmap, data, width, height)
        // Render on main thread
        mainThreadHandler.post { imageView.setImageBitmap(bitmap) }
        // Cleared before the posted display runs, so the next frame can start converting while the
        // view still shows this bitmap.
        processingFrame = false
    }

    /*
        External Native methods
     */
    external fun yuv2Rgb(pTarget: Bitmap, pSource: ByteArray, width: Int, height: Int)

}
