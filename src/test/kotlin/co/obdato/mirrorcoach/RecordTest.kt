/*
 * Checks recording along three paths: the camera1 bitmap path through the encoder, camera2
 * recording through the camera itself when compressed frames are off, and the compressed path,
 * whose Muxer hands the finished file to the media store. registerEncoder installs a Robolectric
 * AVC codec that copies its input, so the bytes in a file can be compared with the luma that was
 * fed in. Other tests cover the Engine's recordBuffer choice between delayed and live frames, the
 * camera1 recorders releasing their MediaRecorder, file naming, and reloading the record buffer
 * preference. The REC/STOP button text and the last media scanner broadcast are how the tests read
 * state.
 */
package co.obdato.mirrorcoach

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import co.obdato.mirrorcoach.application.VideoDelay
import co.obdato.mirrorcoach.engine.EncodedData
import co.obdato.mirrorcoach.engine.Engine
import co.obdato.mirrorcoach.engine.FrameData
import co.obdato.mirrorcoach.recorders.Muxer
import co.obdato.mirrorcoach.recorders.utils.Recorder
import co.obdato.mirrorcoach.repos.FilesRepo
import co.obdato.mirrorcoach.ui.mainscene.MainActivity
import obdato.co.cameraview.dtos.FrameSize
import obdato.co.cameraview.wrappers.Cam1MediaRecorder
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException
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
        // Each buffer holds one 640x480 frame in 4:2:0 layout: 640*480*3/2 = 460800 bytes. The
        // lambda copies input to output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 640 * 480 * 3 / 2) { input, output -> output.put(input) })
    }

    /**
     * A saved recording is announced with a media scanner broadcast, and the last one carries the
     * newest file's path.
     */
    private fun scannedFile(activity: MainActivity) =
        shadowOf(activity.application).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.data!!.path!!

    @Test
    fun api1RecordsTheShownFramesToAVideoFile() {
        registerEncoder()
        val (activity, camera) = AppHost.startBitmapPath()
        // A frame with luma 60 is shown before REC is tapped; three more frames, with luma 70, 80
        // and 90, are shown while recording.
        AppHost.show(activity, camera, 60)
        tapRec(activity)
        assertEquals("STOP", recButton(activity).text.toString())
        for (luma in listOf(70, 80, 90)) AppHost.show(activity, camera, luma)
        tapRec(activity)
        assertEquals("REC", recButton(activity).text.toString())
        val file = File(scannedFile(activity))
        // Three frames of 640*480 luma bytes give a lower bound of 921600 bytes.
        assertTrue(file.length() >= 3 * 640 * 480)
        assertTrue(ShadowToast.getTextOfLatestToast().contains(file.path))
    }

    @Test
    fun api2WithoutCompressedFramesRecordsThroughTheCamera() {
        AppHost.prefs("PREFS_COMPRESSED_FRAMES" to false)
        val controller = AppHost.launch()
        val activity = controller.get()
        AppHost.waitFor("the camera to open") { activity.cameraData != null }
        tapRec(activity)
        // The camera is asked to record into a new video file. The host stops here: its SurfaceView
        // holder has no Surface to give the recording session.
        val wrapper = AppHost.field(activity.cameraView, "mCameraWrapper")!!
        // recordingPath is read from the wrapper by its name; it must sit in the same folder that
        // FilesRepo uses for new files.
        val path = AppHost.field(wrapper, "recordingPath") as String
        assertEquals(FilesRepo.createFile(activity, "mp4").parent, File(path).parent)
        assertTrue(path.endsWith(".mp4"))
        // Closing the camera waits for its recording attempt, so none of it reaches the next test.
        controller.pause()
        AppHost.idle()
    }

    /** A media store whose storage is full: entries are made, but no bytes can be written to them. */
    class FullMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Insert succeeds by returning a child uri, so saveToMedia gets as far as opening the
         * entry for writing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        /**
         * Throwing FileNotFoundException here is how the write failure reaches saveToMedia.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException("storage full")
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun compressedPathTogglesRecordingAndItsMuxerSavesToTheMediaStore() {
        val controller = AppHost.launch()
        val activity = controller.get()
        tapRec(activity)
        assertTrue(activity.isRecording)
        assertEquals("STOP", recButton(activity).text.toString())
        tapRec(activity)
        assertFalse(activity.isRecording)
        // Leaving the screen stops a running recording.
        tapRec(activity)
        // Pausing with a recording running must end it and reset the button to REC.
        controller.pause()
        assertFalse(activity.isRecording)
        assertEquals("REC", recButton(activity).text.toString())

        val file = FilesRepo.createFile(activity, "mp4")
        val muxer = Muxer(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480), null, file.path, 90)
        var saved: String? = null
        // onStop receives the file path once stopping finishes; it saves the file to the media
        // store and keeps the path for the wait below.
        muxer.onStop = { FilesRepo.saveToMedia(it, activity); saved = it }
        // set takes offset, size, presentation time and flags, so the four bytes below form one
        // sample at time 0.
        val info = MediaCodec.BufferInfo().apply { set(0, 4, 0, 0) }
        muxer.addVideoFrame(EncodedData(byteArrayOf(1, 2, 3, 4), info, 640, 480, 0))
        muxer.stop()
        // The muxer stops asynchronously, so the path is only available after this wait.
        AppHost.waitFor("the muxer to stop") { saved != null }
        assertEquals(file.path, saved)
        // Handed to the media store: the private copy is gone.
        assertFalse(file.exists())

        // When the store can't take the bytes, the recording is kept.
        Robolectric.setupContentProvider(FullMediaStore::class.java, MediaStore.AUTHORITY)
        // The file is written again because the successful save above removed it.
        file.writeBytes(byteArrayOf(1, 2, 3, 4))
        FilesRepo.saveToMedia(file.path, activity)
        assertTrue(file.exists())
    }

    @Test
    fun recordBufferChoosesTheDelayedOrTheLiveFrames() {
        registerEncoder()
        // With recordBuffer true the file must start with the delayed luma 10, and with false it
        // must start with the live luma 20.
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
            // Luma 5 is fed before the delay is on. Luma 10 follows once it is on, and then 500 ms
            // pass.
            feed(5)
            engine.toggleSettingDelay()
            AppHost.idle()
            feed(10)
            AppHost.idleFor(500)
            engine.toggleSettingDelay()
            engine.toggleRecording(0, AppHost.app)
            // processFrame returns the frame to show: the delayed frame with luma 10, not the live
            // 20, whichever way recordBuffer is set.
            assertEquals(10, feed(20)!!.data!![0].toInt())
            // The second toggle stops recording, which reports the file through stoppedRecording.
            engine.toggleRecording(0, AppHost.app)
            // The host's encoder and muxer keep the frame bytes, so the file starts with the recorded luma.
            assertEquals(expected, File(files.single()).readBytes()[0].toInt())
        }
    }

    @Test
    fun cameraRecordersSetTheirFormatAndGiveTheCameraBack() {
        // The cameras must exist before Camera.open(0) can succeed.
        AppHost.registerCameras()
        // Adds a QUALITY_HIGH profile for camera 0 with MPEG-4 output and H.264 video at 640x480
        // and 30 fps, so the output format can be checked below.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
            0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
            2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1))
        val camera = Camera.open(0)
        val recorder = Recorder()
        assertTrue(recorder.prepareVideoRecorder(camera, AppHost.app))
        // The recorder's private mediaRecorder is read by name, and its output format is checked
        // through its shadow.
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(AppHost.field(recorder, "mediaRecorder") as MediaRecorder).outputFormat)
        recorder.stopRecording(true, camera)

        // Closing right after a stop still releases the recorder.
        val cameraRecorder = Cam1MediaRecorder()
        cameraRecorder.startRecording(camera, FilesRepo.createFile(AppHost.app, "mp4").path, FrameSize(640, 480))
        // Recording starts asynchronously, so isRecording only turns true after a wait.
        AppHost.waitFor("the recording to start") { cameraRecorder.isRecording }
        cameraRecorder.stopRecording(camera)
        // destroy called right after stopRecording must still release the recorder, leaving the
        // field null.
        cameraRecorder.destroy()
        assertNull(AppHost.field(cameraRecorder, "mediaRecorder"))
    }

    @Test
    fun fileNamesAndRecordBufferSetting() {
        val file = FilesRepo.createFile(AppHost.app, "mp4")
        // The name must be VID_, then four digits and five pairs of digits separated by
        // underscores, then .mp4; the name itself is the failure message.
        assertTrue(file.name, file.name.matches(Regex("VID_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.mp4")))
        assertTrue(file.parentFile!!.isDirectory)

        AppHost.prefs("PREFS_RECORD_BUFFER" to true)
        val controller = AppHost.launch()
        // The record buffer preference is read when the activity is launched.
        assertTrue(controller.get().engine.recordBuffer)
        AppHost.prefs("PREFS_RECORD_BUFFER" to false)
        // Pausing and resuming reads the preference again, so a change takes effect without a new
        // launch.
        controller.pause().resume()
        assertFalse(controller.get().engine.recordBuffer)
    }
}
