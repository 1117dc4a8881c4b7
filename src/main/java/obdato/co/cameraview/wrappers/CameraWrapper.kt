/*
 * Defines the contract a camera backend implements for the view. A backend opens a camera by
 * direction and size, previews onto a SurfaceHolder, TextureView or Surface, records video to a
 * path, captures, and closes with a completion callback. Opened, recording, focus, exposure, ISO
 * and fps state are exposed as members. Recording, surface, capture and preview-display methods
 * have empty default bodies, so an implementation overrides only what it supports.
 */
package obdato.co.cameraview.wrappers

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView

import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.FrameSize

import java.util.concurrent.Semaphore

interface CameraWrapper {

    var context: Context?

    val isOpened : Boolean
    /**
     * isOpened is read-only here, so this is its only setter.
     */
    fun setOpened(value: Boolean)
    fun isRecording(): Boolean
    fun setRecording(value: Boolean)

    var focusMode: String?

    // Auto (true) or manual (false) exposure
    var autoExposure: Boolean?

    var iso: Int?

    var exposureTime: Long?

    var fpsRange: IntArray

    /**
     * Nullable, and how it is acquired and released is left to each implementation.
     */
    var lock: Semaphore?

    fun addListener(listener: CameraWrapperListener)

    fun openCamera(cameraDirection: CameraDirection, width: Int, height: Int)

    fun startPreview(surfaceHolder: SurfaceHolder?, textureView: TextureView?, surface: Surface?)

    fun closeCamera(handler: () -> Unit)

    fun startRecordingVideo(surfaceHolder: SurfaceHolder?, textureView: TextureView?, surface: Surface?, size: FrameSize, absPath: String) {}

    fun addSurface(surface: Surface) {}

    fun stopRecordingVideo(surfaceHolder: SurfaceHolder?, textureView: TextureView?, surface: Surface?) {}

    /**
     * Declared to throw a camera2 access error, although the default body does nothing.
     */
    @Throws(CameraAccessException::class)
    fun capture() {}

    fun setOrientation(angle: Int)

    fun setPreviewDisplay(holder: SurfaceHolder?) {}

}
