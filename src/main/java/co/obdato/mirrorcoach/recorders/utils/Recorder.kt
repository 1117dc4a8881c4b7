package co.obdato.mirrorcoach.recorders.utils

import android.content.Context
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.util.Log

import co.obdato.mirrorcoach.repos.FilesRepo

import java.io.File
import java.io.IOException

class Recorder {

    private var mediaRecorder: MediaRecorder? = null
    private var outputFile: File? = null

    /**
     * Toggles between the two modes: SHORT_CLIPS_MODE gives CONTINOUS_MODE, and any other value,
     * including unknown ones, gives SHORT_CLIPS_MODE.
     */
    fun recordModeAction(recordingMode: Int): Int {
        return if (recordingMode == SHORT_CLIPS_MODE)
            CONTINOUS_MODE
        else
            SHORT_CLIPS_MODE
    }

    /**
     * Only acts when isRecording is true, so calling it while idle leaves the recorder and camera
     * untouched.
     */
    fun stopRecording(isRecording: Boolean, camera: Camera) {
        if (isRecording) {
            // stop recording and release camera
            try {
                // Assumes prepareVideoRecorder returned true earlier; otherwise mediaRecorder is
                // still null and this throws.
                mediaRecorder!!.stop() // stop the recording
            } catch (e: RuntimeException) {
                // RuntimeException is thrown when stop() is called immediately after start().
                // In this case the output file is not properly constructed ans should be deleted.
                Log.d(TAG, "RuntimeException: stop() is called immediately after start()")
                // Only the broken clip is removed here; the recorder is still released below.
                outputFile!!.delete()
            }

            // Release mediaRecorder.
            releaseMediaRecorder(mediaRecorder, camera)

            // Lock camera for later use i.e taking it back from MediaRecorder.
            // MediaRecorder doesn't need it anymore and we will release it.
            camera.lock()
        }
    }

    /**
     * Release MediaRecorder and lock the camera
     * @param mediaRecorder mediaRecorder
     * @param camera camera of context
     */
    fun releaseMediaRecorder(mediaRecorder: MediaRecorder?, camera: Camera) {
        // A null recorder means nothing was prepared, so the camera is not relocked in that case
        // either.
        if (mediaRecorder != null) {
            // Clear recorder configuration
            mediaRecorder.reset()
            // Release the recorder
            mediaRecorder.release()
            // Lock camera for later use i.e taking it back from MediaRecorder.
            // MediaRecorder doesn't need it anymore and we will release it.
            camera.lock()
        }
    }


    /**
     * Prepare for video recording.
     * @param camera camera of context
     * @param context activity context
     * @return true if correctly prepared
     */
    fun prepareVideoRecorder(camera: Camera, context: Context): Boolean {
        // A new recorder is built on every call; it only replaces the stored one after start()
        // succeeds.
        val mediaRecorder = MediaRecorder()
        // Step 1: Unlock and set camera to MediaRecorder
        camera.unlock()
        // The camera must be unlocked before setCamera, or the recorder cannot take it over.
        mediaRecorder.setCamera(camera)

        // Step 2: Set sources
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        // Sources must be set before the output file and prepare(), since MediaRecorder rejects
        // them afterwards.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA)

        // Step 3: Set the output format and encoders from the high-quality profile
        mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH))

        // The file name has one-second resolution, so two recordings within the same second get
        // the same path.
        val file = FilesRepo.createFile(context, "mp4")
        // Step 4: Set output file
        mediaRecorder.setOutputFile(file.path)

        // Step 6: Prepare configured MediaRecorder
        try {
            mediaRecorder.prepare()
        } catch (e: IllegalStateException) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: ${e.message}")
            // On failure the recorder is released and the camera relocked, so the caller keeps
            // control of the camera.
            releaseMediaRecorder(mediaRecorder, camera)
            return false
        } catch (e: IOException) {
            Log.d(TAG, "IOException preparing MediaRecorder: ${e.message}")
            releaseMediaRecorder(mediaRecorder, camera)
            return false
        }
        mediaRecorder.start()
        // Keep the active recorder and its file so stopRecording can use them
        this.mediaRecorder = mediaRecorder
        outputFile = file
        return true
    }

    companion object {
        private const val TAG = "Recorder"
        private const val CONTINOUS_MODE = 0
        private const val SHORT_CLIPS_MODE = 1

    }
}
