package co.obdato.mirrorcoach

import android.content.Intent
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.View
import android.widget.Button
import co.obdato.mirrorcoach.application.VideoDelay
import co.obdato.mirrorcoach.engine.EncodedData
import co.obdato.mirrorcoach.engine.Engine
import co.obdato.mirrorcoach.engine.FrameData
import co.obdato.mirrorcoach.recorders.Muxer
import co.obdato.mirrorcoach.repos.FilesRepo
import co.obdato.mirrorcoach.ui.mainscene.MainActivity
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer

/** Recording what is shown, the three ways the settings choose. */
@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private fun recButton(activity: MainActivity) = activity.findViewById<Button>(R.id.controlsRecBtn)

    private fun tapRec(activity: MainActivity) {
        recButton(activity).performClick()
        AppHost.idle()
    }

    /** The host's AVC encoder: hands each input frame on unchanged. */
    private fun registerEncoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 640 * 480 * 3 / 2) { input, output -> output.put(input) })
    }

    private fun scannedFile(activity: MainActivity) =
        shadowOf(activity.application).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.data!!.path!!

    @Test
    fun api1RecordsTheShownFramesToAVideoFile() {
        registerEncoder()
        val (activity, camera) = AppHost.startBitmapPath()
        AppHost.show(activity, camera, 60)
        tapRec(activity)
        assertEquals("STOP", recButton(activity).text.toString())
        for (luma in listOf(70, 80, 90)) AppHost.show(activity, camera, luma)
        tapRec(activity)
        assertEquals("REC", recButton(activity).text.toString())
        val file = File(scannedFile(activity))
        assertTrue(file.length() >= 3 * 640 * 480)
        assertTrue(ShadowToast.getTextOfLatestToast().contains(file.path))
    }

    @Test
    fun api2WithoutCompressedFramesRecordsThroughTheCamera() {
        AppHost.prefs("PREFS_COMPRESSED_FRAMES" to false)
        val activity = AppHost.launch().get()
        AppHost.waitFor("the camera to open") { activity.cameraData != null }
        tapRec(activity)
        // The camera is asked to record into a new video file. The host stops here: its SurfaceView
        // holder has no Surface to give the recording session.
        val wrapper = AppHost.field(activity.cameraView, "mCameraWrapper")!!
        val path = AppHost.field(wrapper, "recordingPath") as String
        assertEquals(FilesRepo.createFile(activity, "mp4").parent, File(path).parent)
        assertTrue(path.endsWith(".mp4"))
    }

    @Test
    fun compressedPathTogglesRecordingAndItsMuxerSavesToTheMediaStore() {
        val activity = AppHost.launch().get()
        tapRec(activity)
        assertTrue(activity.isRecording)
        assertEquals("STOP", recButton(activity).text.toString())
        tapRec(activity)
        assertFalse(activity.isRecording)

        val file = FilesRepo.createFile(activity, "mp4")
        val muxer = Muxer(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480), null, file.path, 90)
        var saved: String? = null
        muxer.onStop = { FilesRepo.saveToMedia(it, activity); saved = it }
        val info = MediaCodec.BufferInfo().apply { set(0, 4, 0, 0) }
        muxer.addVideoFrame(EncodedData(byteArrayOf(1, 2, 3, 4), info, 640, 480, 0))
        muxer.stop()
        AppHost.waitFor("the muxer to stop") { saved != null }
        assertEquals(file.path, saved)
        // Handed to the media store: the private copy is gone.
        assertFalse(file.exists())
    }

    @Test
    fun recordBufferChoosesTheDelayedOrTheLiveFrames() {
        registerEncoder()
        for ((recordBuffer, expected) in listOf(true to 10, false to 20)) {
            val files = mutableListOf<String>()
            val engine = Engine().apply {
                this.recordBuffer = recordBuffer
                listener = object : Engine.EngineListener {
                    override fun onSlowmotionReplayEnd() {}
                    override fun stoppedRecording(fileName: String) { files.add(fileName) }
                }
            }
            fun feed(luma: Int) = engine.processFrame(FrameData(AppHost.frame(luma), 640, 480, 0L, false))
            feed(5)
            engine.toggleSettingDelay()
            AppHost.idle()
            feed(10)
            AppHost.idleFor(500)
            engine.toggleSettingDelay()
            engine.toggleRecording(0, AppHost.app)
            assertEquals(10, feed(20)!!.data!![0].toInt())
            engine.toggleRecording(0, AppHost.app)
            // The host's encoder and muxer keep the frame bytes, so the file starts with the recorded luma.
            assertEquals(expected, File(files.single()).readBytes()[0].toInt())
        }
    }

    @Test
    fun fileNamesAndRecordBufferSetting() {
        val file = FilesRepo.createFile(AppHost.app, "mp4")
        assertTrue(file.name, file.name.matches(Regex("VID_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.mp4")))
        assertTrue(file.parentFile!!.isDirectory)

        AppHost.prefs("PREFS_RECORD_BUFFER" to true)
        val controller = AppHost.launch()
        assertTrue(controller.get().engine.recordBuffer)
        AppHost.prefs("PREFS_RECORD_BUFFER" to false)
        controller.pause().resume()
        assertFalse(controller.get().engine.recordBuffer)
    }
}
