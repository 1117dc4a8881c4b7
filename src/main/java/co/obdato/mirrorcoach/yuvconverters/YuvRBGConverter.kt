/*
 * Shared contract for NV21-to-ARGB converters; processingFrame lets callers skip frames during a
 * conversion.
 */
package co.obdato.mirrorcoach.yuvconverters

import android.graphics.Bitmap
import android.widget.ImageView

interface YuvRBGConverter {

    fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap

    fun nv21ToBitmapInPlace(data: ByteArray, imageView: ImageView, width: Int, height: Int)

    var processingFrame: Boolean

}
