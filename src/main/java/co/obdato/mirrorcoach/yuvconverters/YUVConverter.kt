package co.obdato.mirrorcoach.yuvconverters

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.widget.ImageView

import obdato.co.cameraview.utils.Logger

import co.obdato.mirrorcoach.enums.Renderer
import co.obdato.mirrorcoach.repos.SharedPrefsRepo

class YUVConverter(context: Context, width: Int, height: Int) {

    val yuvConverter: YuvRBGConverter

    var listener: YUVConverterListener? = null

    private val TAG = "YUVConverter"

    private var width = width
    private var height = height

    // Thread where the conversions work
    private val backgroundThread: HandlerThread

    // Handler used to run tasks in the background thread.
    private val backgroundHandler: Handler

    init {
        // The renderer preference is read once, at construction; a later change needs a new
        // converter.
        val renderer = SharedPrefsRepo.renderer
        backgroundThread = HandlerThread("YUVConverterThread")
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
        yuvConverter = when (renderer){
            Renderer.native -> NativeYuvConverter(context, width, height)
            Renderer.rs -> RSScriptYuvConverter(context, width, height)
            // Choosing the opengl renderer makes construction fail.
            Renderer.opengl -> throw NotImplementedError()
        }
    }

    fun nv21ToBitmapAsync(data: ByteArray, width: Int, height: Int){
        // Skips the frame when the converter is busy instead of queueing it, so the background
        // thread never builds up a backlog.
        if (yuvConverter.processingFrame)
            return
        // Marked busy here already, so frames that arrive before the conversion starts are skipped
        yuvConverter.processingFrame = true

        // The listener is called on the background thread, not the main thread. The bitmap may be
        // the converter's reused instance.
        backgroundHandler.post {
            val startTime = System.nanoTime()
            val bitmap = yuvConverter.nv21ToBitmap(data, width, height)
            val convertionTime = System.nanoTime() - startTime
            listener?.onConvertedFrame(bitmap, convertionTime)
        }

    }


    /*
        Render on imageView
        Done in place to avoid the
        overhead of passing the output frame all the way to the view
     */

    fun nv21ToBitmapInPlace(data: ByteArray, imageView: ImageView, width: Int, height: Int){
        Log.d(TAG, "nv21ToBitmapInPlace")
        yuvConverter.nv21ToBitmapInPlace(data, imageView, width, height)
    }

    fun stopConverter() {
        // The listener is cleared before the thread stops, so tasks still queued deliver nothing.
        listener = null
        stopBackgroundThread()
    }

    private fun stopBackgroundThread() {
        Logger.log("CameraWrapper2", "startBackgroundThread")
        // Lets queued conversions finish, then waits for the thread to end.
        backgroundThread.quitSafely()
        try {
            backgroundThread.join()
        } catch (e: InterruptedException) {
            Log.e("CameraWrapper2", e.toString())
        }

    }


    /*
        Listeners
     */
    interface YUVConverterListener {
        fun onConvertedFrame(bitmap: Bitmap, convertionTime: Long)
    }

}
