package co.obdato.mirrorcoach.yuvconverters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.os.Handler
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import android.util.Log
import android.widget.ImageView

import java.util.concurrent.locks.ReentrantLock

class RSScriptYuvConverter(context: Context, width: Int, height: Int) : YuvRBGConverter {

    private val rs: RenderScript

    private var allocationYUV: Allocation

    private var allocationOut: Allocation

    // Script used to converted to Rgb
    private var scriptYuvToRgb: ScriptIntrinsicYuvToRGB

    // Bitmap holding image converted to RGB
    private var bitmap: Bitmap

    private lateinit var mainThreadHandler: Handler

    private var width = width
    private var height = height

    override var processingFrame : Boolean = false

    private val lock = ReentrantLock()

    init {
        // Setup order matters: the output allocation is built from the bitmap, and the YUV
        // allocation needs the NV21 type sized to width and height.
        Log.d("Converter", "init converter ${hashCode()}")
        rs = RenderScript.create(context)

        val elementYUV = Element.createPixel(rs,
                Element.DataType.UNSIGNED_8,
                Element.DataKind.PIXEL_YUV)

        val typeYUV = Type.Builder(rs, elementYUV).setYuvFormat(ImageFormat.NV21)

        mainThreadHandler = Handler(context.mainLooper);

        // Create an Allocation for the RGBA output
        bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)

        allocationOut = Allocation.createFromBitmap(rs, bitmap)

        // Create the input allocation
        allocationYUV = Allocation.createTyped(rs, typeYUV.setX(this.width).setY(this.height).create(), Allocation.USAGE_SCRIPT)

        // Get the script used to convert the input allocation to output ones
        scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
    }

    companion object {
        internal val TAG = "Converter"
    }

    override fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap{

        processingFrame = true
        // Allocations, bitmap and script are rebuilt for a new frame size, because the copy into
        // the allocation needs the sizes to match.
        if (width != this.width ||
                height != this.height){
            resizeAllocations(width,
                    height)
        }

        allocationYUV.copyFrom(data)
        scriptYuvToRgb.setInput(allocationYUV)
        scriptYuvToRgb.forEach(allocationOut)
        // Copies the script output back into the bitmap that backs the allocation, so the bitmap
        // holds the frame before it is returned.
        allocationOut.syncAll(Allocation.USAGE_SHARED)
        processingFrame = false
        return bitmap
    }

    override fun nv21ToBitmapInPlace(data: ByteArray, imageView: ImageView, width: Int, height: Int) {
        // Drops the frame while the previous one is still being converted or is waiting to be
        // shown.
        if (processingFrame) {
            Log.d(TAG, "Skipping!")
            return
        }

        lock.lock()
        processingFrame = true
        try {
            // Resized as in nv21ToBitmap, so the copy below fits the allocation
            if (width != this.width || height != this.height) {
                resizeAllocations(width, height)
            }
            allocationYUV.copyFrom(data)
            scriptYuvToRgb.setInput(allocationYUV)
            scriptYuvToRgb.forEach(allocationOut)
            allocationOut.syncAll(Allocation.USAGE_SHARED)

            // Render on main thread
            mainThreadHandler.post {
                imageView.setImageBitmap(bitmap)
                imageView.invalidate()
                processingFrame = false
            }
        } catch (e: RuntimeException) {
            // A failed conversion posts nothing, so the next frame is taken again.
            processingFrame = false
            throw e
        } finally {
            lock.unlock()
        }
    }

    private fun resizeAllocations(width: Int, height: Int) {

        // Stores the new size first, so that the bitmap and allocations built below use it.
        this.width = width
        this.height = height

        // The old allocations and script are freed before they are replaced
        allocationYUV.destroy()
        allocationOut.destroy()
        scriptYuvToRgb.destroy()

        // YUV Element
        val elementYUV = Element.createPixel(rs,
                Element.DataType.UNSIGNED_8,
                Element.DataKind.PIXEL_YUV)

        val typeYUV = Type.Builder(rs, elementYUV).setYuvFormat(ImageFormat.NV21)

        // Create an Allocation for the RGBA output
        bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        allocationOut = Allocation.createFromBitmap(rs, bitmap)

        // Create the input allocation
        allocationYUV = Allocation.createTyped(rs, typeYUV.setX(this.width).setY(this.height).create(), Allocation.USAGE_SCRIPT)

        // Get the script used to convert the input allocation to output ones
        scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
    }

}
