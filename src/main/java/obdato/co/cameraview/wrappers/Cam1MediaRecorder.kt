/*
 * Records video from a legacy android.hardware.Camera through MediaRecorder, doing all recorder
 * work on a background HandlerThread that is started on first use. startRecording starts the
 * thread once, then posts a task that sizes a high-quality camcorder profile, unlocks the camera,
 * prepares the recorder and starts it. stopRecording posts a task to the same thread that stops
 * the recorder, releases it and locks the camera again. The posted tasks set isRecording and path,
 * and they report results only through the listener. destroy quits and joins the thread, and a
 * later startRecording creates a new one.
 */
package obdato.co.cameraview.wrappers

import android.annotation.SuppressLint
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import obdato.co.cameraview.dtos.FrameSize

import java.io.IOException

class Cam1MediaRecorder {

    /**
     * Created in each start task and nulled by releaseRecorder, so it is only touched on the
     * background thread.
     */
    private var mediaRecorder: MediaRecorder? = null

    /**
     * Set only inside the posted tasks, so it changes some time after startRecording or
     * stopRecording returns.
     */
    var isRecording = false

    /**
     * Stored at start so that the stop task can report the same file in onFinished.
     */
    private var path = ""

    private var backgroundHandlerThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    /**
     * Callbacks come from the background thread, except the null-camera errors, which are reported
     * on the caller's thread.
     */
    interface Cam1RecorderListener {

        fun onError(description: String, exception: Exception? = null, error: Error? = null)

        fun onStarted(path: String)

        fun onFinished(path: String)

    }

    var listener: Cam1RecorderListener? = null

    /**
     * Returns at once. The recorder is set up later on the background thread.
     */
    @SuppressLint("NewApi")
    fun startRecording(camera: Camera?, path: String, size: FrameSize) {
        if (camera == null) {
            listener?.onError("startRecording, camera NULL!")
            return
        }
        if (backgroundHandlerThread == null) {
            val tmpBackgroundThread = HandlerThread("cam1MediaRecorderThread")
            tmpBackgroundThread.start()
            backgroundHandlerThread = tmpBackgroundThread
            backgroundHandler = Handler(backgroundHandlerThread?.looper)
        }
        backgroundHandler?.post {
            // The profile keeps its own encoders and bitrates, and only the frame size is
            // replaced. For example, a FrameSize of 1280x720 gives 1280x720 output with
            // QUALITY_HIGH's other settings.
            val profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)
            profile.videoFrameWidth = size.width
            profile.videoFrameHeight = size.height
            mediaRecorder = MediaRecorder()
            // The camera must be unlocked before setCamera so that MediaRecorder can drive it.
            // releaseRecorder locks it again.
            camera.unlock()
            mediaRecorder?.setCamera(camera)
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
            mediaRecorder?.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            mediaRecorder?.setProfile(profile)
            mediaRecorder?.setOutputFile(path)
            try {
                mediaRecorder?.prepare()
            } catch (e: IOException) {
                listener?.onError("error in prepare media recorder", e)
                releaseRecorder(camera)
                return@post
            }
            mediaRecorder?.start()
            this.path = path
            isRecording = true
            listener?.onStarted(path)
        }
    }

    // Runs on the recorder thread itself, as its callers do, so a quitting looper can't drop it.
    private fun releaseRecorder(camera: Camera) {
        mediaRecorder?.reset()
        mediaRecorder?.release()
        mediaRecorder = null
        camera.lock()
    }

    fun stopRecording(camera: Camera?) {
        if (camera == null) {
            listener?.onError("stopRecording, camera == NULL!")
            return
        }
        // If no start has ever created the thread, the handler is null, so nothing runs and no
        // callback fires.
        backgroundHandler?.post {
            try {
                mediaRecorder?.stop()
            } catch (e: Exception) {
                // Even when stop throws, the finally block releases the recorder and onFinished
                // still reports the last path.
                listener?.onError("stopRecordingerror", e)
            } finally {
                releaseRecorder(camera)
            }
            isRecording = false
            listener?.onFinished(path)
        }
    }

    fun destroy() {
        stopBackgroundThread()
    }

    private fun stopBackgroundThread() {
        // quitSafely lets messages already due finish, and join then blocks until the thread ends.
        // The fields are cleared only if join is not interrupted.
        backgroundHandlerThread?.quitSafely()
        try {
            backgroundHandlerThread?.join()
            backgroundHandlerThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e("Cam1MediaRecorder", e.message.toString())
        }
    }

}
