/*
 * Checks that launching the main screen builds its views and opens the camera saved in the
 * preferences, then exercises the camera view library piece by piece. PaddedImage builds a
 * YUV_420_888 image with padded rows and interleaved chroma, so the NV21 conversion has to drop
 * the padding and take every other chroma byte. cameraViewRules runs its steps in order on one
 * launched activity: the permission result, the texture view's surface events, a second preview on
 * the camera2 wrapper once the camera is open, and then a separate camera1 wrapper. The events
 * list is shared by the texture and camera1 steps and is cleared between them.
 */
package co.obdato.mirrorcoach

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.media.Image
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import obdato.co.cameraview.CameraViewListener
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.CameraFrame
import obdato.co.cameraview.extensions.yuv420_888ToNV21ByteArray
import obdato.co.cameraview.surfaces.CameraSurfaceListener
import obdato.co.cameraview.surfaces.CameraTextureView
import obdato.co.cameraview.wrappers.CameraWrapper1
import obdato.co.cameraview.wrappers.CameraWrapper2
import obdato.co.cameraview.wrappers.CameraWrapperListener
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

/** The main screen opening, and the camera view it is built on. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsMainScreenAndOpensTheSavedCamera() {
        // The direction is saved before launch because the activity reads it when it opens the
        // camera, and the direction assertion below depends on it.
        SharedPrefsRepo.cameraDirection = CameraDirection.back
        val activity = AppHost.launch().get()
        for (id in listOf(R.id.cameraView, R.id.controlsView, R.id.sliderView, R.id.delayAndSlowmotionControls, R.id.bannerContainer)) {
            assertNotNull(activity.findViewById<View>(id))
        }
        // The camera opens asynchronously, so cameraData stays null for a while; asserting on it
        // before this wait would fail.
        AppHost.waitFor("the camera to open") { activity.cameraData != null }
        // An api value of 2 means the camera2 wrapper was chosen, which the cast of mCameraWrapper
        // in cameraViewRules also relies on.
        assertEquals(2, activity.cameraData!!.api)
        assertEquals(CameraDirection.back, activity.cameraData!!.direction)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.decoderTexture).visibility)
    }

    /** A YUV_420_888 image whose chroma planes are interleaved (pixel stride 2) and whose rows are padded. */
    private class PaddedImage(private val width: Int, private val height: Int) : Image() {
        /**
         * Each byte at index i gets value(i / rowStride, (i % rowStride) / pixelStride), so the
         * padding bytes also get values and each interleaved pair shares one column. For example,
         * with rowStride 12 and pixelStride 2, index 3 is row 0, column 1.
         */
        private fun plane(rowStride: Int, pixelStride: Int, rows: Int, value: (Int, Int) -> Int): Image.Plane = object : Image.Plane() {
            private val buffer = ByteBuffer.wrap(ByteArray(rowStride * rows) { value(it / rowStride, it % rowStride / pixelStride).toByte() })
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = buffer
        }
        /**
         * Each row is padded with 8 extra bytes, and the two chroma planes have half the rows of
         * the luma plane, as 4:2:0 sampling has.
         */
        private val planes = arrayOf(
            plane(width + 8, 1, height) { row, col -> row * 10 + col },
            plane(width + 8, 2, height / 2) { _, col -> 100 + col },
            plane(width + 8, 2, height / 2) { _, col -> 200 + col })
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    @Test
    fun cameraViewRules() {
        // The camera2 frames become NV21: luma rows without padding, then V and U pairs.
        val nv21 = PaddedImage(4, 2).yuv420_888ToNV21ByteArray()
        // For the 4x2 image, luma row 0 gives 0..3 and row 1 gives 10..13, with the 8 padding
        // bytes of each row dropped. The single chroma row then gives V 200 (the byte -56) before
        // U 100, and V 201 (-55) before U 101.
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 10, 11, 12, 13, -56, 100, -55, 101), nv21)

        // A refused camera permission reaches the listener; other requests don't.
        val activity = AppHost.launch().get()
        // Counts onRejectedPermission calls across both request codes.
        var refused = 0
        activity.cameraView.addCallback(object : CameraViewListener {
            override fun onOpened(cameraData: CameraData) {}
            override fun onPreviewFrame(frame: CameraFrame) {}
            override fun onFailToOpen() {}
            override fun onRejectedPermission() { refused++ }
        })
        // Code 123 must raise the count to 1 and 554 must leave it at 1, so only the first code is
        // treated as the camera view's own request.
        for (requestCode in listOf(123, 554)) {
            activity.cameraView.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(1, refused)
        }

        // A texture view hands its surface's life to the camera view.
        val events = mutableListOf<String>()
        val texture = CameraTextureView(activity, Robolectric.buildAttributeSet().build())
        texture.addListener(object : CameraSurfaceListener {
            override fun onSurfaceCreated(surfaceHolder: SurfaceHolder?) { events.add("created") }
            override fun onSurfaceChanged(surfaceHolder: SurfaceHolder?) { events.add("changed") }
            override fun onSurfaceDestroyed() { events.add("destroyed") }
        })
        // One availability call must yield both created and changed, in that order; the destroy
        // call then adds destroyed.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
        texture.surfaceTextureListener!!.onSurfaceTextureDestroyed(SurfaceTexture(false))
        assertEquals(listOf("created", "changed", "destroyed"), events)

        // Camera api 2 starts a preview on a texture view too: the texture and the frame reader.
        AppHost.waitFor("the camera to open") { activity.cameraData != null }
        // The wrapper is read from a private field by its name, so renaming mCameraWrapper breaks
        // this lookup, and the cast holds only while camera2 is in use.
        val camera2 = AppHost.field(activity.cameraView, "mCameraWrapper") as CameraWrapper2
        camera2.startPreview(null, TextureView(activity).apply { setSurfaceTexture(SurfaceTexture(false)) }, null)
        assertEquals(2, camera2.surfaces.size)

        // Camera api 1: an open reports no stop error, closing and opening again at once opens the
        // camera, and closing with nothing open is done at once.
        events.clear()
        // This camera1 wrapper is built apart from the activity and is given a one-permit
        // Semaphore as its lock before the first open.
        val wrapper = CameraWrapper1().apply { lock = Semaphore(1) }
        wrapper.addListener(object : CameraWrapperListener {
            override fun onCameraOpened(cameraData: CameraData) { events.add("opened") }
            override fun onCameraClosed() {}
            override fun onPreviewFrame(frame: CameraFrame) {}
            override fun onError(description: String?, error: Error?, exception: Exception?) { events.add("error $description") }
            override fun onFailedToOpen() { events.add("failed") }
        })
        wrapper.openCamera(CameraDirection.back, 640, 480)
        AppHost.waitFor("the camera to open") { events.isNotEmpty() }
        // The close callback only records that closing finished; the reopen on the next line is
        // issued without waiting for it.
        wrapper.closeCamera { events.add("closed") }
        wrapper.openCamera(CameraDirection.back, 640, 480)
        // Three events are opened, the close callback, and the second opened.
        AppHost.waitFor("the camera to open again") { events.size == 3 }
        // The pause gives any late extra event, such as an error or a failed open, time to arrive,
        // so the exact list check catches it.
        Thread.sleep(100)
        assertEquals(listOf("opened", "closed", "opened"), events)
        wrapper.closeCamera { events.add("closed") }
        // A null cameraHandler is taken as the sign that the camera thread has ended.
        AppHost.waitFor("the camera thread to end") { AppHost.field(wrapper, "cameraHandler") == null }
        // With nothing open, the callback must run before closeCamera returns, so the last event
        // is checked with no wait.
        wrapper.closeCamera { events.add("nothing to close") }
        assertEquals("nothing to close", events.last())
    }
}
