/*
 * Wraps the Android Camera2 API behind CameraWrapper: it opens the camera facing a requested
 * direction, streams preview to a display surface plus a YUV ImageReader whose frames reach the
 * listener as NV21, and can rebuild the session to record video through MediaRecorder. Opening,
 * device callbacks, session callbacks and recording steps run on one HandlerThread, which each
 * openCamera replaces. The externally supplied `lock` semaphore orders opening against closing.
 * openCamera takes a permit, and the device callback or a failed open gives it back. Callers must
 * set context and lock before openCamera, and call startPreview only after onCameraOpened. The
 * exposure, ISO, focus and fps setters edit the shared previewRequestBuilder and reissue the
 * repeating request.
 */
package obdato.co.cameraview.wrappers

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView

import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.CameraFrame
import obdato.co.cameraview.dtos.FrameSize
import obdato.co.cameraview.extensions.CameraDataExt.getCameraData
import obdato.co.cameraview.extensions.toCameraSupportedSizes
import obdato.co.cameraview.extensions.yuv420_888ToNV21ByteArray
import obdato.co.cameraview.utils.FocusModesUtils.focusFromInt
import obdato.co.cameraview.utils.FocusModesUtils.focusFromString
import obdato.co.cameraview.utils.Logger

import java.io.IOException
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * All state below is shared between the caller's thread and the background handler thread without
 * further synchronization; only open and close are ordered through lock.
 */
class CameraWrapper2 : CameraWrapper {
    companion object {
        const val TAG = "CameraWrapper2"

        /**
         * Given `choices` of `Size`s supported by a camera, chooses the smallest one whose
         * width and height are at least as large as the respective requested values, and whose aspect
         * ratio matches with the specified value.
         *
         * @param choices     The list of sizes that the camera supports for the intended output
         * class
         * @param width       The minimum desired width
         * @param height      The minimum desired height
         * @param aspectRatio The aspect ratio
         * @return The optimal `Size`, or an arbitrary one if none were big enough
         */
        @JvmStatic
        private fun chooseOptimalSize(
            choices: Array<Size>,
            width: Int,
            height: Int,
            maxWidth: Int,
            maxHeight: Int,
            aspectRatio: Size
        ): Size {
            val bigEnough = ArrayList<Size>()
            val notBigEnough = ArrayList<Size>()
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                // A size qualifies only if it fits inside the max bounds and its height equals
                // width * h / w in integer arithmetic. For a 4:3 ratio, 1280x960 passes (1280*3/4
                // = 960) but 1280x720 does not.
                if (option.width <= maxWidth && option.height <= maxHeight &&
                    option.height == option.width * h / w
                ) {
                    if (option.width >= width && option.height >= height) {
                        bigEnough.add(option)
                    } else {
                        notBigEnough.add(option)
                    }
                }
            }
            // Prefers the smallest qualifying size by area that meets the minimum. Otherwise it
            // takes the largest qualifying one below it. With a 1000x700 minimum and 4:3
            // candidates 1280x960 and 1600x1200, it returns 1280x960.
            if (bigEnough.size > 0) {
                return Collections.min(bigEnough, CompareSizesByArea())
            } else if (notBigEnough.size > 0) {
                return Collections.max(notBigEnough, CompareSizesByArea())
            } else {
                Log.e(TAG, "Couldn't find any suitable preview size")
                // Falls back to the first choice even though it fails the ratio or bounds test; an
                // empty array throws here.
                return choices[0]
            }
        }

        @JvmStatic
        fun newInstance(): CameraWrapper2 {
            return CameraWrapper2()
        }
    }

    private var characteristics: CameraCharacteristics? = null
    /**
     * States of the capture state machine in captureCallback. state starts at STATE_PREVIEW, and
     * process only ever moves it forward from WAITING_PRECAPTURE through WAITING_NON_PRECAPTURE to
     * PICTURE_TAKEN.
     */
    private val STATE_WAITING_LOCK = 1
    private val STATE_WAITING_PRECAPTURE = 2
    private val STATE_WAITING_NON_PRECAPTURE = 3
    private val STATE_PICTURE_TAKEN = 4
    private var STATE_PREVIEW = 0
    /**
     * Rebuilt from TEMPLATE_RECORD by createCameraPreviewSession and startRecordingVideo. Any
     * value a setter put here is therefore not carried into the next session. Reading it before a
     * session was ever built throws UninitializedPropertyAccessException.
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    /**
     * Last request built from the builder. The property getters read from it, so they reflect what
     * was last sent as the repeating preview request.
     */
    private lateinit var previewRequest: CaptureRequest
    override var context: Context? = null
    /**
     * One permit is expected to be free when idle. openCamera holds it until the device answers,
     * and closeCameraHelper briefly holds it, so a close waits for a pending open.
     */
    override var lock: Semaphore? = null
    /**
     * Set in onOpened and cleared on disconnect, error or close; isOpened and the recording
     * methods test it.
     */
    var cameraDevice: CameraDevice? = null
    private var cameraData: CameraData? = null
    private lateinit var previewSize: Size
    var captureSession: CameraCaptureSession? = null
    var imageReader: ImageReader? = null
    /**
     * Created by the first setUpCameraOutputs and kept until closeCamera. It is only wired into
     * the recording session.
     */
    var rawImageReader: ImageReader? = null
    private var state = STATE_PREVIEW
    private var sensorOrientation = 0
    /**
     * The outputs of the current preview session; addSurface appends to it, and startPreview
     * replaces it.
     */
    var surfaces = ArrayList<Surface>()
    var mediaRecorder: MediaRecorder? = null
    private var recording = false
    /**
     * Written only by setOpened; isOpened reports cameraDevice instead.
     */
    private var opened: Boolean = false
    private lateinit var cameraId: String

    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private var backgroundThread: HandlerThread? = null
    var listener: CameraWrapperListener? = null

    /**
     * Set when a recording is requested; stopRecordingVideo passes it to onFinishedRecording and
     * then clears it.
     */
    var recordingPath: String? = null

    /**
     * Posts to the background thread; it is null while that thread is stopped, and every post made
     * through ?. is then silently dropped.
     */
    var backgroundHandler: Handler? = null

    /**
     * Runs on backgroundHandler, which openCamera passes to CameraManager.openCamera. Each
     * callback ends by returning the permit that openCamera took, unless an earlier callback
     * already returned it.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            Logger.log(TAG, "onOpened")
            this@CameraWrapper2.cameraDevice = cameraDevice

            val cameraData = cameraData
            if (cameraData == null) {
                listener?.onError("cameraData null!!!")
            } else {
                // The preview size reported to the listener is the YUV reader's size, which
                // setUpCameraOutputs created at the width and height given to openCamera.
                imageReader?.run {
                    cameraData.previewSize = FrameSize(this.width, this.height)
                }
                val direction = getDirection(cameraId)
                cameraData.direction = CameraDirection.fromInt(direction)
                listener?.onCameraOpened(cameraData)
            }
            // Released even when cameraData is null, so a later open or close does not block on
            // this permit.
            lock?.release()
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            Logger.log(TAG, "onDisconnected")
            // onOpened already gave the permit back for a device that it stored.
            val openPending = this@CameraWrapper2.cameraDevice !== cameraDevice
            cameraDevice.close()
            this@CameraWrapper2.cameraDevice = null
            // Example: if the device fails before onOpened runs, the field is still null
            // (closeCameraHelper cleared it). The references differ, so the permit from openCamera
            // is returned here instead.
            if (openPending) lock?.release()
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            // Delegates to onDisconnected, so the device is closed and a pending open's lock
            // released exactly as on disconnect before the error code is reported.
            onDisconnected(cameraDevice)
            // The listener receives the numeric error code as decimal text.
            listener?.onError(error.toString())
        }
    }


    /**
     * A [CameraCaptureSession.CaptureCallback] that tracks the capture state.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {

        // Only the two precapture states react to results, and they do so according to the
        // auto-exposure state. Any other state leaves state unchanged.
        private fun process(result: CaptureResult) {
            when (state) {
                STATE_PREVIEW -> {
                } // We have nothing to do when the camera preview is working normally.
                STATE_WAITING_LOCK -> {
                }
                STATE_WAITING_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // Precapture counts as started once AE reports PRECAPTURE or FLASH_REQUIRED,
                    // or reports no state at all.
                    if (aeState == null ||
                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED
                    ) {
                        state = STATE_WAITING_NON_PRECAPTURE
                    }
                }
                STATE_WAITING_NON_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // Precapture counts as finished as soon as AE is in any state other than
                    // PRECAPTURE, or reports none.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        state = STATE_PICTURE_TAKEN
                    }
                }
            }
        }

        override fun onCaptureProgressed(
            session: CameraCaptureSession, request: CaptureRequest,
            partialResult: CaptureResult
        ) {
            // Partial results are also fed in, so a transition can happen before the full result
            // for a frame arrives.
            process(partialResult)
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            process(result)
        }

    }

    /**
     * This a callback object for the [ImageReader]. It converts each preview image to NV21
     * and passes it to the listener as a frame.
     */
    private val onImageAvailableListener = object : ImageReader.OnImageAvailableListener {
        // The reader holds at most 2 images, so each one is closed in finally, even after an
        // OutOfMemoryError; otherwise the reader would stop delivering frames.
        override fun onImageAvailable(reader: ImageReader) {
            val image = reader.acquireNextImage()
            try {
                val res = image.yuv420_888ToNV21ByteArray()
                val frame = CameraFrame(res, image.width, image.height, 0, image.format, 0)
                frame.api = 2

                listener?.onPreviewFrame(frame)
            } catch (t: OutOfMemoryError) {
                listener?.onError("outofmemory", t)
            } finally {
                image.close()
            }
        }
    }

    /**
     * Frames from the RAW_SENSOR reader are discarded right away, only to free one of its 5
     * buffers.
     */
    private val onRawImageAvailableListener = object : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader?) {
            Log.d(TAG, "onRawImageAvailableListener")
            if (reader == null) return
            try {
                // acquireNextImage throws IllegalStateException when all buffers are already
                // acquired; it is only logged.
                reader.acquireNextImage().close()
            } catch (ex: IllegalStateException) {
                Log.e(TAG, ex.message)
            }
        }
    }

    /**
     * The getter maps the AF mode of the last built request through focusFromInt. The setter
     * ignores null and throws NullPointerException before openCamera has loaded characteristics.
     */
    override var focusMode: String?
    get() {
        return focusFromInt(previewRequest[CaptureRequest.CONTROL_AF_MODE])
    }

    set(value) {
        value?.let {
            try {
                val fd = previewRequestBuilder.get(CaptureRequest.LENS_FOCUS_DISTANCE)
                val min = characteristics!!.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
                val cal =
                    characteristics!!.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION)
                val hyper =
                    characteristics!!.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE)
                Log.d(TAG, "focuses $fd $min $cal $hyper")
                // The AF mode and a fixed focus distance are set together. The new request is
                // rebuilt and reissued only if a session exists; otherwise it waits in the
                // builder.
                previewRequestBuilder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    focusFromString(it)
                )
                previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 1000f)
                previewRequest = previewRequestBuilder.build()

                captureSession?.setRepeatingRequest(
                    previewRequest, captureCallback,
                    backgroundHandler
                )
            } catch (e: CameraAccessException) {
                e.printStackTrace()
                listener?.onError(e.localizedMessage, exception = e)
            }
        }
    }

    /**
     * The whole session is rebuilt, because a capture session's outputs cannot change. The new
     * surface is appended to the ones already in use.
     */
    override fun addSurface(surface: Surface) {
        closePreviewSession()
        surfaces.add(surface)
        createCameraPreviewSession(surfaces)
    }

    /**
     * SENSOR_SENSITIVITY is only honored by the device while auto exposure is off; see
     * autoExposure.
     */
    override var iso: Int?
    get() {
        return previewRequest[CaptureRequest.SENSOR_SENSITIVITY]
    }

    set(value) {
        value?.let {
            try {
                previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, it)
                previewRequest = previewRequestBuilder.build()

                captureSession?.setRepeatingRequest(
                    previewRequest, captureCallback,
                    backgroundHandler
                )
            } catch (e: CameraAccessException) {
                e.printStackTrace()
                listener?.onError(e.localizedMessage, exception = e)
            }
        }
    }

    /**
     * Exposed as [lower, upper]; for example intArrayOf(15, 30) becomes Range(15, 30). An array
     * shorter than 2 throws, and Range throws IllegalArgumentException when lower is greater than
     * upper; neither is caught.
     */
    override var fpsRange: IntArray
    get() {
        return IntArray(2).also {
            val range = previewRequest[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE]
            it[0] = range.lower
            it[1] = range.upper
        }
    }

    set(value) {
        try {
            val range: Range<Int> = Range(value[0], value[1])
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
            previewRequest = previewRequestBuilder.build()

            captureSession?.setRepeatingRequest(
                previewRequest, captureCallback,
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            listener?.onError(e.localizedMessage, exception = e)
        }
    }

    override fun stopRecordingVideo(
        surfaceHolder: SurfaceHolder?,
        textureView: TextureView?,
        surface: Surface?
    ) {
        // Runs on the background thread; if it is stopped, nothing happens and onFinishedRecording
        // is not sent.
        backgroundHandler?.post(object : Runnable {
            override fun run() {
                try {
                    setRecording(false)
                    // Stopping the repeating request and aborting in-flight captures stops frames
                    // to the recorder's surface before the recorder is stopped.
                    captureSession?.stopRepeating()
                    captureSession?.abortCaptures()
                    mediaRecorder?.apply {
                        // stop() throws a RuntimeException when it comes right after start(); the
                        // recorder is still reset and the preview restored below.
                        try {
                            stop()
                        } catch (ex: RuntimeException) {
                            listener?.onError("couldn't stop", exception = ex)
                        }
                        // reset returns the recorder to its initial state, so setUpMediaRecorder
                        // can configure it again for the next recording.
                        reset()
                    }
                    listener?.onFinishedRecording(recordingPath)
                    recordingPath = null
                    // The preview session is rebuilt from the given surfaces with the YUV reader,
                    // without the recorder and RAW reader outputs.
                    startPreview(surfaceHolder, textureView, surface)
                } catch (ex: IllegalStateException) {
                    listener?.onError("couldn't stop", exception = ex)
                }
            }
        })
    }

    override var autoExposure: Boolean?
    get() {
        // true only for CONTROL_MODE_AUTO. createCameraPreviewSession and updatePreview both set
        // AUTO, so it reads true right after a session starts.
        return previewRequest[CaptureRequest.CONTROL_MODE] == CaptureRequest.CONTROL_MODE_AUTO
    }

    set(value) {
        value?.let {
            // CONTROL_MODE_OFF hands all of auto exposure, auto focus and auto white balance over
            // to the manual request values, not just exposure.
            val controlMode = if (it) CaptureRequest.CONTROL_MODE_AUTO
            else CaptureRequest.CONTROL_MODE_OFF
            try {
                Logger.log(TAG, "setting auto exposure")
                previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, controlMode)
                previewRequest = previewRequestBuilder.build()

                captureSession?.setRepeatingRequest(
                    previewRequest, captureCallback,
                    backgroundHandler
                )
            } catch (e: CameraAccessException) {
                e.printStackTrace()
                listener?.onError(e.localizedMessage, exception = e)
            }
        }
    }

    override var exposureTime: Long?
    get() {
        // SENSOR_EXPOSURE_TIME is in nanoseconds; for example, 10_000_000 means 10 ms.
        return previewRequest[CaptureRequest.SENSOR_EXPOSURE_TIME]
    }

    set(value) {
        value?.let {
            try {
                // autoexposure has to be off
                previewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, it)
                previewRequest = previewRequestBuilder.build()

                captureSession?.setRepeatingRequest(
                    previewRequest, captureCallback,
                    backgroundHandler
                )
            } catch (e: CameraAccessException) {
                e.printStackTrace()
                listener?.onError(e.localizedMessage, exception = e)
            }
        }
    }

    override fun startPreview(
        surfaceHolder: SurfaceHolder?,
        textureView: TextureView?,
        surface: Surface?
    ) {
        // previewSize is set by setUpCameraOutputs; calling this before an open reaches it throws
        // when a texture is present.
        val texture = textureView?.surfaceTexture
        texture?.run {
            setDefaultBufferSize(previewSize.width, previewSize.height)
        }

        surfaces = ArrayList<Surface>()
        // Without a given surface, the texture or the holder's surface is used
        surfaces.run {
            // A given surface wins, then the texture view, then the holder. The holder must be
            // non-null when both of the others are null.
            if (surface == null) {
                if (texture != null) {
                    add(Surface(texture))
                } else {
                    add(surfaceHolder!!.surface)
                }
            } else {
                add(surface)
            }
        }
        // we add the imageReader surface regardless of texture
        // or holder
        imageReader?.surface?.run {
            // The YUV reader is the last output, so each preview frame also reaches
            // onImageAvailableListener.
            surfaces.add(this)
        }


        // Does nothing beyond logging if the device is not open yet; call it after onCameraOpened.
        createCameraPreviewSession(surfaces)
    }

    override fun setOrientation(angle: Int) {
        TODO("not implemented")
    }

    /**
     * Closes any current camera first, waiting on lock for a pending open. It then restarts the
     * background thread, so the open and all later callbacks use a fresh handler.
     */
    override fun openCamera(cameraDirection: CameraDirection, width: Int, height: Int) {
        Logger.log(TAG, "openCamera")
        closeCameraHelper()
        stopBackgroundThread()
        startBackgroundThread()

        backgroundHandler?.post(object : Runnable {
            override fun run() {
                val activity = this@CameraWrapper2.context
                val manager =
                    activity!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                // Get camera with correct direction
                for (cameraId in manager.cameraIdList) {
                    // The first camera whose LENS_FACING equals the requested direction wins. If
                    // none matches, the id from an earlier open is used; on a first open, reading
                    // the uninitialized id throws.
                    if (this@CameraWrapper2.getDirection(cameraId) == cameraDirection.api2) {
                        this@CameraWrapper2.cameraId = cameraId
                        break
                    }
                }

                characteristics = manager.getCameraCharacteristics(cameraId)

                characteristics?.let {
                    cameraData = getCameraData(it)
                }

                // The readers must exist before the device opens, because onOpened reads
                // imageReader's size.
                setUpCameraOutputs(cameraId, width, height)

                try {
                    // Waits up to 7.5 s for the permit. The permit stays taken until a
                    // stateCallback method returns it. On timeout nothing is opened and only the
                    // listener hears of it.
                    if (!lock!!.tryAcquire(7500, TimeUnit.MILLISECONDS)) {
                        listener?.onError("Time out waiting to lock camera opening.")
                        return
                    }
                    // A fresh MediaRecorder is created on every open, after the previous one is
                    // released. startRecordingVideo recreates one only if this is null.
                    mediaRecorder?.release()
                    mediaRecorder = MediaRecorder()
                    manager.openCamera(cameraId, stateCallback, backgroundHandler)
                    this@CameraWrapper2.cameraId = cameraId
                } catch (e: CameraAccessException) {
                    // The device will not report back, so the permit is given back here.
                    lock?.release()
                    Log.e(TAG, e.localizedMessage)
                    listener?.onError(e.localizedMessage)
                } catch (e: InterruptedException) {
                    listener?.onError("Interrupted while trying to lock camera opening. $e")
                }
            }
        })
    }

    /**
     * Sends one capture with the builder's current settings through captureCallback; it does
     * nothing without a session and leaves CameraAccessException to the caller.
     */
    @Throws(CameraAccessException::class)
    override fun capture() {
        captureSession?.capture(
            previewRequestBuilder.build(),
            captureCallback,
            backgroundHandler
        )
    }

    /**
     * Every new session is preceded by this call. stopRepeating on a session that is already
     * closed throws IllegalStateException, which createCameraPreviewSession and stopRecordingVideo
     * catch.
     */
    fun closePreviewSession() {
        captureSession?.stopRepeating()
        captureSession?.abortCaptures()
        captureSession?.close()
        captureSession = null
    }

    /**
     * Callers reach this on the background thread or the caller's thread. The session callback is
     * given a null handler, so it runs on the looper of the thread that made this call.
     */
    private fun createCameraPreviewSession(surfaces: ArrayList<Surface>) {
        Logger.log(TAG, "createCameraPreviewSession")
        try {
            closePreviewSession()
            // We set up a CaptureRequest.Builder with the output Surface.
            cameraDevice?.let { cameraDevice ->
                previewRequestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_RECORD
                )

                // We use surface list here since it may have changed
                this.surfaces = surfaces

                // AUTO lets the device run its auto exposure, focus and white balance routines,
                // which the property setters can later override.
                previewRequestBuilder.set(
                    CaptureRequest.CONTROL_MODE,
                    CameraMetadata.CONTROL_MODE_AUTO
                )

                for (surface in surfaces) {
                    previewRequestBuilder.addTarget(surface)
                }

                // Here, we create a CameraCaptureSession for camera preview.
                cameraDevice.createCaptureSession(
                    surfaces, object : CameraCaptureSession.StateCallback() {

                        override fun onConfigured(session: CameraCaptureSession) {
                            // A session configured after the camera was closed is left unused.
                            if (this@CameraWrapper2.cameraDevice == null) {
                                return
                            }

                            // When the session is ready, we start displaying the preview.
                            captureSession = session
                            try {
                                // Auto focus should be continuous for camera preview.
                                previewRequestBuilder.set(
                                    CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                )

                                // Finally, we start displaying the camera preview.
                                previewRequest = previewRequestBuilder.build()

                                captureSession?.setRepeatingRequest(
                                    previewRequest,
                                    captureCallback,
                                    backgroundHandler
                                )
                            } catch (e: CameraAccessException) {
                                Log.e(TAG, e.localizedMessage)
                                listener?.onError(e.localizedMessage)
                            } catch (e: IllegalStateException) {
                                Log.e(TAG, e.localizedMessage)
                                listener?.onError(e.localizedMessage)
                            }

                        }

                        // Only reported. No session is stored, so captureSession stays null and
                        // the property setters only change the builder.
                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            listener?.onError("onConfigureFailed")
                        }
                    }, null
                )
            } ?: Log.d(TAG, "cameraDevice was null here!!!! 299 " + Thread.currentThread().name)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.localizedMessage)
            listener?.onError(e.localizedMessage)
        } catch (e: IllegalStateException) {
            Log.e(TAG, e.localizedMessage)
            listener?.onError(e.localizedMessage)
        }
    }

    /**
     * Unlike openCamera, acquire here has no timeout, so it blocks for as long as an open is
     * waiting for its device callback.
     */
    private fun closeCameraHelper() {
        Logger.log(TAG, "closeCameraHelper")
        try {
            lock!!.acquire()
            captureSession?.close()
            captureSession = null

            // The device is closed before the reader, so the device stops writing into the
            // reader's surface first.
            cameraDevice?.close()
            cameraDevice = null

            imageReader?.close()
            imageReader = null

        } catch (e: InterruptedException) {
            listener?.onError(e.toString())
        } finally {
            lock?.release()
        }
    }

    /**
     * handler is never invoked. The background thread is stopped after the device is closed, so
     * pending close callbacks can still run; the recorder and the RAW reader are released after it.
     */
    override fun closeCamera(handler: () -> Unit) {
        Logger.log(TAG, "closeCamera")
        closeCameraHelper()
        stopBackgroundThread()
        mediaRecorder?.release()
        mediaRecorder = null
        rawImageReader?.close()
        rawImageReader = null
        // context is cleared, so it must be set again before the next openCamera; getDirection and
        // setUpCameraOutputs dereference it with !!.
        context = null
    }

    /**
     * Returns the raw LENS_FACING value. openCamera compares it with cameraDirection.api2, and
     * onOpened converts it with CameraDirection.fromInt.
     */
    fun getDirection(cameraId: String): Int {
        val activity = this.context
        val manager = activity!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING)!!
    }

    private fun setUpCameraOutputs(cameraId: String, width: Int, height: Int) {
        Logger.log(TAG, "setUpCameraOutputs")
        val manager = this.context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val characteristics = manager.getCameraCharacteristics(cameraId)

            // Without a stream configuration map it returns early, leaving imageReader null and
            // previewSize unset.
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: return

            // Get supported surface sizes
            val cameraSupportedSizes = map.toCameraSupportedSizes()
            Logger.log(TAG, "supported Sizes: $cameraSupportedSizes")

            // A YUV_420_888 reader with 2 buffers, whose frames become the NV21 preview frames.
            val reader = ImageReader.newInstance(
                width, height, ImageFormat.YUV_420_888,
                2
            )
            reader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
            this.imageReader = reader
            // The preview texture is sized like the reader, whose size onOpened reports.
            previewSize = Size(width, height)

            // The RAW reader is created once and reused across opens, with the same width and
            // height as the first open; its listener moves to each open's new handler.
            if (rawImageReader == null) {
                rawImageReader = ImageReader.newInstance(
                    width, height,
                    ImageFormat.RAW_SENSOR, 5
                )
            }
            rawImageReader?.setOnImageAvailableListener(onRawImageAvailableListener, backgroundHandler)

            // A missing SENSOR_ORIENTATION throws NullPointerException, which the catch below
            // reports to the listener.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
            this.cameraId = cameraId
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.localizedMessage)
            listener?.onError(e.localizedMessage)
        } catch (e: NullPointerException) {
            listener?.onError(e.toString())
        }
    }

    /**
     * True when the sensor is rotated 90 degrees relative to the display. For example, ROTATION_0
     * with a sensor at 90 gives true, while ROTATION_90 with a sensor at 90 gives false. An
     * unknown rotation is logged and gives false.
     */
    private fun areDimensionsSwapped(displayRotation: Int): Boolean {
        var swappedDimensions = false
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true
                }
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true
                }
            }
            else -> {
                Log.e(TAG, "Display rotation is invalid: $displayRotation")
            }
        }
        return swappedDimensions
    }

    /**
     * Starts a background thread and its [Handler].
     */
    private fun startBackgroundThread() {
        Logger.log(TAG, "startBackgroundThread")
        // The handler is bound to the new thread's looper. Every posted task and every device,
        // session and reader callback registered with it runs there, one at a time.
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread?.start()
        backgroundHandler = Handler(backgroundThread?.looper)
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopBackgroundThread() {
        Logger.log(TAG, "stopBackgroundThread")
        // quitSafely lets messages that are already due run before the looper stops, and join
        // waits for that. The fields are nulled only if the join is not interrupted.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.let {
                it.join()
            }
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        }
    }

    @Throws(IOException::class)
    fun setUpMediaRecorder(size: FrameSize, absPath: String) {
        Log.d(
            TAG, "setUpMediaRecorder " + size.width +
                    " " + size.height + " adb pull " + absPath
        )

        // bit rate scales with the pixel count, with a lower factor below 640x480
        var bitRate = if ((size.width * size.height) < (640 * 480)) {
            size.width * size.height * 4.05
        } else {
            size.width * size.height * 10.1
        }

        // MediaRecorder requires this order: sources, then output format, then file, encoders and
        // sizes, then prepare. The MIC source needs the record-audio permission. Nothing is
        // configured when mediaRecorder is null.
        mediaRecorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(absPath)
            setVideoEncodingBitRate(bitRate.toInt())
            setVideoFrameRate(30)
            setVideoSize(size.width, size.height)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

            prepare() // can throw IOException
        }
    }

    override fun startRecordingVideo(
        surfaceHolder: SurfaceHolder?,
        textureView: TextureView?,
        surface: Surface?,
        size: FrameSize,
        absPath: String
    ) {
        Log.d(
            TAG, "startRecordingView " + size.width + " "
                    + size.height + " " + absPath
        )
        // Without an open device the request is dropped without a callback, but recordingPath is
        // only set after this check.
        if (cameraDevice == null) {
            return
        }
        recordingPath = absPath
        // The session switch runs on the background thread, so it is ordered after the open and
        // ahead of later camera callbacks.
        backgroundHandler?.post(object : Runnable {
            override fun run() {
                try {
                    closePreviewSession()
                    mediaRecorder?: run {
                        mediaRecorder = MediaRecorder()
                    }
                    setUpMediaRecorder(size, absPath)

                    // Here the holder is preferred over the texture view, the opposite of
                    // startPreview. A TextureView's surfaceTexture is wrapped directly, without
                    // setting its buffer size.
                    val texture: Surface = if (surface == null) {
                        when {
                            surfaceHolder != null -> surfaceHolder.surface
                            textureView != null -> Surface(textureView.surfaceTexture)
                            else -> throw RuntimeException("no preview surface")
                        }
                    } else {
                        surface
                    }

                    val recordingSurface = mediaRecorder!!.surface
                    val readerSurface = imageReader!!.surface
                    // The RAW reader must already exist from setUpCameraOutputs; if it does not,
                    // the !! throws, which the RuntimeException catch below reports.
                    val rawReaderSurface = rawImageReader!!.surface

                    val surfaces = ArrayList<Surface>()

                    // Set up Surface for the camera preview
                    surfaces.add(texture)

                    // Set up Surface for the MediaRecorder
                    surfaces.add(recordingSurface)

                    // Set up Surface for the image reader
                    surfaces.add(readerSurface)

                    // Set up Surface for the raw image reader
                    surfaces.add(rawReaderSurface)


                    // Every output is a target of the repeating request. Frames therefore reach
                    // the display, the recorder, the YUV reader and the RAW reader together.
                    previewRequestBuilder = cameraDevice!!.createCaptureRequest(
                        CameraDevice.TEMPLATE_RECORD
                    )


                    previewRequestBuilder.addTarget(texture)
                    previewRequestBuilder.addTarget(recordingSurface)
                    previewRequestBuilder.addTarget(readerSurface)
                    previewRequestBuilder.addTarget(rawReaderSurface)

                    cameraDevice?.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {

                        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                            captureSession = cameraCaptureSession
                            // Recording starts only once the camera sends frames to the recorder.
                            if (!updatePreview()) return
                            // The flag is set just before the recorder starts, so isRecording
                            // turns true only once frames are flowing.
                            setRecording(true)
                            mediaRecorder?.start()
                            listener?.onStartedRecording()
                        }

                        override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                            listener?.onError("onConfigureFailed")
                        }
                    }, backgroundHandler)
                } catch (e: CameraAccessException) {
                    listener?.onError("startRecordingVideo CameraAccessException", exception = e)
                    Log.e(TAG, e.localizedMessage)
                } catch (e: IOException) {
                    Log.e("CameraWrapper2", e.toString())
                    listener?.onError("startRecordingVideo IOException", exception = e)
                } catch (e: RuntimeException) {
                    listener?.onError("startRecordingVideo runtime exception", exception = e)
                }
            }
        })
    }

    /**
     * Starts the repeating request without captureCallback, so the capture state machine gets no
     * results while recording. previewRequest is not updated, so the getters keep reading the last
     * preview request. false tells startRecordingVideo not to start the recorder.
     */
    fun updatePreview(): Boolean {
        Log.d(TAG, "updatePreview")
        if (cameraDevice == null) {
            return false
        }
        try {
            setUpCaptureRequestBuilder(previewRequestBuilder)
            captureSession?.setRepeatingRequest(
                previewRequestBuilder.build(), null,
                backgroundHandler
            )
            return true
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.localizedMessage)
            listener?.onError("updatePreview CameraAccessException", exception = e)
            return false
        }
    }

    private fun setUpCaptureRequestBuilder(builder: CaptureRequest.Builder?) {
        Log.d(TAG, "setUpCaptureRequestBuilder")
        builder?.set(
            CaptureRequest.CONTROL_MODE,
            CameraMetadata.CONTROL_MODE_AUTO
        )
    }

    override fun addListener(listener: CameraWrapperListener) {
        this.listener = listener
    }

    /**
     * Reports whether a device is currently open; the flag from setOpened is not consulted.
     */
    override val isOpened: Boolean get() {
        return cameraDevice != null
    }

    /**
     * Set to true in the recording session's onConfigured, and to false at the start of
     * stopRecordingVideo's posted task.
     */
    override fun isRecording(): Boolean {
        return recording
    }

    override fun setOpened(isOpened: Boolean) {
        this.opened = isOpened
    }

    override fun setRecording(isRecording: Boolean) {
        this.recording = isRecording
    }
}
