/*
 * Holds screen and image dimensions with the scale factors between them, and derives a
 * translate-and-scale pair for a given camera direction and rotation. createImageData reads the
 * display size and builds an instance. transformation is a pure function over its arguments. The
 * size and center getters rebuild Size values from the integer fields on every access.
 */
package co.obdato.mirrorcoach.dto

import android.graphics.Point
import android.view.Display
import obdato.co.cameraview.dtos.CameraDirection
import co.obdato.mirrorcoach.detector.Size
import co.obdato.mirrorcoach.enums.Rotations

/**
 * createImageData sets baseScale to the larger of the two per-axis ratios. baseScaleX and
 * baseScaleY are mutable and default to 1 when not supplied.
 */
data class ViewSizeData(
    val screenWidth: Int,
    val screenHeight: Int,
    val imageWidth: Int,
    val imageHeight: Int,
    val baseScale: Float,
    var baseScaleX: Float = 1.0f,
    var baseScaleY: Float = 1.0f
) {
    companion object {
        fun createImageData(display: Display,
                            width: Int,
                            height: Int
        ): ViewSizeData {
            val point = Point()
            display.getSize(point)
            val metricsWidth: Int = point.x
            val metricsHeight: Int = point.y

            val scaleX = metricsWidth.toFloat() / width.toFloat()
            val scaleY = metricsHeight.toFloat() / height.toFloat()
            // The larger ratio is the uniform scale at which the image covers the whole screen;
            // screen 1080x1920 with image 480x640 gives 2.25 and 3.0, so 3.0. A zero width or
            // height makes the float division yield infinity or NaN.
            val scale = maxOf(scaleX, scaleY)

            return ViewSizeData(
                metricsWidth,
                metricsHeight,
                width,
                height,
                scale,
                scaleX,
                scaleY
            )
        }

        fun transformation(cameraDirection: CameraDirection,
                           rotation: Rotations,
                           imageCenter: Size,
                           sx: Float,
                           sy: Float
        ): Pair<Size, Size> {
            // Each branch sets the translation to plus or minus center times the incoming factor,
            // negative exactly on the axes whose scale that branch negates.
            var translateX = 1.0f
            var translateY = 1.0f

            val imgCenterx = imageCenter.x
            val imgCentery = imageCenter.y
            var scaleX = sx
            var scaleY = sy
            // The back camera flips X at r90, Y at r180 and both at r270. Any other direction uses
            // the second table, which flips X at r0, nothing at r90, Y at r180 and both at r270.
            // For example, center (240,320) with sx = sy = 3 at back r90 gives translation
            // (-720,960) and scale (-3,3).
            if (cameraDirection == CameraDirection.back) {
                when (rotation) {
                    Rotations.r0 -> {
                        translateX = imgCenterx * scaleX
                        translateY = imgCentery * scaleY
                        scaleY *=  1.0f
                    }
                    Rotations.r90 -> {
                        translateX = -imgCenterx * scaleX
                        translateY = imgCentery * scaleY
                        scaleX *=  -1.0f
                    }
                    Rotations.r180 -> {
                        translateX = imgCenterx * scaleX
                        translateY = -imgCentery * scaleY
                        scaleY *= -1.0f
                    }
                    Rotations.r270 -> {
                        translateX = -imgCenterx * scaleX
                        translateY = -imgCentery * scaleY
                        scaleX *= -1.0f
                        scaleY *= -1.0f
                    }
                }
            } else {
                when (rotation) {
                    Rotations.r0 -> {
                        translateX = -imgCenterx * scaleX
                        translateY = imgCentery * scaleY
                        scaleX *= -1.0f
                    }
                    Rotations.r90 -> {
                        translateX = imgCenterx * scaleX
                        translateY = imgCentery * scaleY
                    }
                    Rotations.r180 -> {
                        translateX = imgCenterx * scaleX
                        translateY = -imgCentery * scaleY
                        scaleY *= -1.0f
                    }
                    Rotations.r270 -> {
                        translateX = -imgCenterx * scaleX
                        translateY = -imgCentery * scaleY
                        scaleX *= -1.0f
                        scaleY *= -1.0f
                    }
                }
            }

            // First comes the translation, second the signed scale.
            return Pair(
                Size(translateX, translateY),
                Size(scaleX, scaleY)
            )
        }
    }

    fun getImageSize() = Size(imageWidth.toFloat(), imageHeight.toFloat())
    val screenSize get() = Size(screenWidth.toFloat(), screenHeight.toFloat())

    /**
     * The halving is done in floats, so an odd width such as 481 gives 240.5.
     */
    val imgCenter get() = Size(imageWidth.toFloat() / 2.0f, imageHeight.toFloat() / 2.0f)
    val screenCenter get() = Size(screenWidth.toFloat() / 2.0f, screenHeight.toFloat() / 2.0f)
}
