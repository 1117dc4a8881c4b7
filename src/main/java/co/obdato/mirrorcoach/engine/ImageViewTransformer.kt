/*
 * Keeps the preview's zoom, rotation and mirroring direction and turns them into one
 * scale-and-translate matrix, which is applied to both an ImageView and a TextureView. setZoom
 * redraws at once. toggleRotation, toggleDirection and changes to stretch only update state, and
 * they take effect on the next zoomAndFlipImageView call.
 */
package co.obdato.mirrorcoach.engine

import android.graphics.Matrix
import android.util.Log
import android.view.TextureView
import android.widget.ImageView
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import co.obdato.mirrorcoach.dto.ViewSizeData
import co.obdato.mirrorcoach.enums.Rotations
import co.obdato.mirrorcoach.repos.SharedPrefsRepo

class ImageViewTransformer(val imageView: ImageView, val imageData: ViewSizeData, val texture: TextureView, cameraData: CameraData?) {
    var stretch: Boolean = false
    var rotation = Rotations.r0
    private var direction: CameraDirection = CameraDirection.front
    private val maxZoom = 8.0
    private val minZoom = 1.0
    private var _zoom = 1.0
    private val matrix: Matrix = imageView.imageMatrix
    private val texturematrix: Matrix = texture.matrix

    init {
        if (cameraData != null) {
            direction = cameraData.direction
            // Camera API 1 reports the direction inverted
            if (cameraData.api == 1) {
                direction = if (direction == CameraDirection.front) {
                    CameraDirection.back
                } else {
                    CameraDirection.front
                }
            }
        } else {
            // Without camera data the view is treated as a back camera.
            direction = CameraDirection.back
        }
        Log.d(TAG, imageData.toString())
    }

    fun toggleDirection(): CameraDirection {
        direction = if (direction == CameraDirection.front) {
            CameraDirection.back

        } else {
            CameraDirection.front
        }
        // Persists the new direction in SharedPrefsRepo; the matrix is not redrawn here.
        SharedPrefsRepo.cameraDirection = direction
        return direction
    }

    fun setZoom(value: Int) {
        val delta = maxZoom - minZoom
        // Maps a 0..100 slider value linearly onto minZoom..maxZoom: 50 gives 50 * 7 / 100 = 3.5,
        // so a zoom of 4.5.
        val axbPlusX = (value * delta) / 100
        _zoom = axbPlusX + minZoom
        zoomAndFlipImageView()
    }

    fun toggleRotation(): Rotations {
        rotation = if (rotation == Rotations.r0) {
            Rotations.r90
        } else {
            Rotations.r0
        }
        return rotation
    }

    companion object {
        const val TAG = "IVTransformer"
    }

    fun zoomAndFlipImageView() {
        // Resets both matrices so the scale and translation below replace the previous transform
        // instead of stacking on it.
        matrix.reset()
        texturematrix.reset()

        val previousScale = imageData.baseScale * _zoom.toFloat()
        val previousScaleX = imageData.baseScaleX * _zoom.toFloat()
        val previousScaleY = imageData.baseScaleY * _zoom.toFloat()
        val imageCenter = imageData.imgCenter
        val screenCenter = imageData.screenCenter
        val cx = screenCenter.x
        val cy = screenCenter.y
        // Stretch passes separate X and Y base scales; otherwise one uniform scale is used for
        // both axes.
        val translate = if(stretch) {
            ViewSizeData.transformation(direction, rotation, imageCenter, previousScaleX, previousScaleY)
        } else {
             ViewSizeData.transformation(direction, rotation, imageCenter, previousScale, previousScale)
        }
        // Because scaling comes before translating, the offset is in view coordinates: the pair's
        // first point, truncated to whole pixels, is subtracted from the screen center.
        matrix.postScale(translate.second.x, translate.second.y)
        texturematrix.postScale(translate.second.x, translate.second.y)

        matrix.postTranslate(cx - translate.first.x.toInt(), cy - translate.first.y.toInt())
        texturematrix.postTranslate(cx - translate.first.x.toInt(), cy - translate.first.y.toInt())
        // The ImageView only honors imageMatrix with the MATRIX scale type.
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.imageMatrix = matrix
        texture.setTransform(texturematrix)
    }

    fun getZoom(): Int {
        // Inverse of setZoom: a zoom of 4.5 gives (3.5 * 100) / 7 = 50.
        return (((_zoom - minZoom) * 100) / (maxZoom - minZoom)).toInt()
    }

}
