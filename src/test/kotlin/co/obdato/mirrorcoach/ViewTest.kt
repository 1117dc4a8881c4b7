/*
 * Robolectric tests of zoom, rotation and camera switching on the main screen, plus
 * ViewSizeData.transformation and the decode texture's scale signs. Zoom is read from the
 * ImageView matrix on the bitmap path and from compressedScaleX on the compressed path. Camera
 * switching is checked through AppHost.waitFor on cameraData and on the controls view.
 */
package co.obdato.mirrorcoach

import android.graphics.Matrix
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import co.obdato.mirrorcoach.detector.DetectorOverlay
import co.obdato.mirrorcoach.detector.Size
import co.obdato.mirrorcoach.dto.ViewSizeData
import co.obdato.mirrorcoach.enums.Rotations
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.ui.mainscene.ControlsView
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.FrameSize
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Zoom, rotation and switching cameras. */
@RunWith(RobolectricTestRunner::class)
class ViewTest {
    /**
     * Pulls the x scale out of the matrix's nine values; the zoom test compares absolute values,
     * so the sign of a mirrored, negative scale does not count.
     */
    private fun scaleX(matrix: Matrix) = FloatArray(9).also { matrix.getValues(it) }[Matrix.MSCALE_X]

    @Test
    fun sliderZoomsTheBitmapAndRotationTurnsIt() {
        val (activity, camera) = AppHost.startBitmapPath()
        AppHost.show(activity, camera, 100)
        val image = activity.findViewById<ImageView>(R.id.outputImageView)
        val unzoomed = Math.abs(scaleX(image.imageMatrix))
        activity.findViewById<SeekBar>(R.id.seekBar).progress = 50
        // Slider 50 must zoom to 4.5 times the unzoomed scale.
        assertEquals(unzoomed * 4.5f, Math.abs(scaleX(image.imageMatrix)), 0.001f)

        val rotation = activity.findViewById<Button>(R.id.controlsRotationBtn)
        // A click steps to 90°, which is stored and passed to the detector overlay; a second click
        // returns to 0°.
        rotation.performClick()
        assertEquals("90°", rotation.text.toString())
        assertEquals(Rotations.r90, activity.findViewById<DetectorOverlay>(R.id.detectorOverlay).rotations)
        assertEquals(Rotations.r90, SharedPrefsRepo.rotation)
        rotation.performClick()
        assertEquals("0°", rotation.text.toString())
    }

    @Test
    fun sliderScalesTheDecodedTextureOnTheCompressedPath() {
        val activity = AppHost.launch().get()
        AppHost.waitFor("the camera to open") { activity.cameraData != null }
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = 25
        val zoomed = activity.compressedScaleX
        seekBar.progress = 0
        // Slider 25 doubles the scale of slider 0, and the zoomed x scale is negative.
        assertEquals(zoomed / 2, activity.compressedScaleX, 0.0001f)
        assertEquals(true, zoomed < 0)
    }

    @Test
    fun cameraButtonSwapsFrontAndBack() {
        val activity = AppHost.launch().get()
        AppHost.waitFor("the camera to open") { activity.cameraData?.direction == CameraDirection.front }
        activity.findViewById<View>(R.id.controlsCameraBtn).performClick()
        assertEquals(CameraDirection.back, SharedPrefsRepo.cameraDirection)
        AppHost.waitFor("the back camera") { activity.cameraData?.direction == CameraDirection.back }
        // The camera button's direction is awaited separately from cameraData, so it may follow
        // later.
        AppHost.waitFor("the camera button to follow") { activity.findViewById<ControlsView>(R.id.controlsView).getDirection() == CameraDirection.back }
        activity.findViewById<View>(R.id.controlsCameraBtn).performClick()
        AppHost.waitFor("the front camera") { activity.cameraData?.direction == CameraDirection.front }
    }

    @Test
    fun transformationPerDirectionAndRotation() {
        val center = Size(10f, 5f)
        val expected = mapOf(
            (CameraDirection.back to Rotations.r0) to Pair(Size(20f, 15f), Size(2f, 3f)),
            (CameraDirection.back to Rotations.r270) to Pair(Size(-20f, -15f), Size(-2f, -3f)),
            (CameraDirection.front to Rotations.r0) to Pair(Size(-20f, 15f), Size(-2f, 3f)),
            (CameraDirection.front to Rotations.r90) to Pair(Size(20f, 15f), Size(2f, 3f)),
            (CameraDirection.front to Rotations.r180) to Pair(Size(20f, -15f), Size(2f, -3f)))
        for ((key, value) in expected) {
            // With center (10, 5) and scales 2 and 3, each case gives the scaled center (20, 15)
            // and the scales (2, 3), with signs flipped: both for back at 270°, x for front at 0°,
            // y for front at 180°, and none for back at 0° and front at 90°.
            assertEquals(key.toString(), value, ViewSizeData.transformation(key.first, key.second, center, 2f, 3f))
        }
    }

    @Test
    fun textureFitAndFlip() {
        val activity = AppHost.launch().get()
        val data = CameraData(FrameSize(640, 480), null, null, 2).apply { direction = CameraDirection.back }
        activity.updateDecodeTexture(data, 1f, Rotations.r0)
        val backX = activity.compressedScaleX
        val backY = activity.compressedScaleY
        assertEquals(true, backX > 0 && backY > 0)
        data.direction = CameraDirection.front
        activity.updateDecodeTexture(data, 1f, Rotations.r90)
        // A 640 x 480 back frame at 0° gives positive x and y scales; as a front frame at 90°, the
        // same frame gives exactly the negated pair.
        assertEquals(-backX, activity.compressedScaleX, 0.0001f)
        assertEquals(-backY, activity.compressedScaleY, 0.0001f)
    }
}
