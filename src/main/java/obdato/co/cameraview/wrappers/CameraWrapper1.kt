/*
 * Drives a device camera through the legacy android.hardware.Camera API and reports to one
 * CameraWrapperListener. openCamera and closeCamera post their work to a daemon HandlerThread, so
 * opens and closes run one after another in call order. Both steps take the shared Semaphore lock
 * with timeouts, so the lock must be assigned before either task runs. Once the camera has opened,
 * startPreview connects a SurfaceHolder, and each preview frame goes to the listener as a
 * CameraFrame. Recording is handed to a Cam1MediaRecorder that each openCamera call creates.
 * closeCamera releases the camera and stops the thread, and the next openCamera starts a fresh
 * thread.
 */
package obdato.co.cameraview.wrappers

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.CameraExtraCharacteristics
import obdato.co.cameraview.dtos.CameraFormat
import obdato.co.cameraview.dtos.CameraFrame
import obdato.co.cameraview.dtos.FrameSize
import obdato.co.cameraview.extensions.toCameraData
import obdato.co.cameraview.utils.CameraUtils
import obdato.co.cameraview.utils.Logger
import obdato.co.cameraview.utils.Logger.log
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class CameraWrapper1 : CameraWrapper {
  private val TAG = "CameraWrapper1"

  private val CAMERA_HANDLER_THREAD = "CAMERA_HANDLER_THREAD"

  /**
   * Last angle passed to setOrientation, copied into every preview frame.
   */
  var mOrientation: Int = 0
  private var mSurfaceHolder: SurfaceHolder? = null
  /**
   * Preview size actually set on the camera after an open succeeds; 800 by 600 is only the value
   * before the first open.
   */
  var camWidth = 800
  var camHeight = 600
  var listener: CameraWrapperListener? = null
  private var mPreviewFormat: Int = 0
  /**
   * Created lazily by openCamera and dropped by stopBackgroundThread, so each open after a close
   * runs on a new thread.
   */
  var cameraHandlerThread: HandlerThread? = null
  var cameraHandler: Handler? = null
  override var fpsRange: IntArray
    get() {
      // Stays [0, 0] when no camera is open or it has no parameters; otherwise the camera fills in
      // its current minimum and maximum preview fps.
      val result = intArrayOf(0, 0)
      camera?.run {
        val parameters = parameters ?: return result
        parameters.getPreviewFpsRange(result)
      } ?: return result
      return result
    }
    set(value) {
      // With no open camera the assignment is silently dropped.
      camera?.run {
        return CameraUtils.setFpsRange(this, value)
      }

    }
  /**
   * Written on the handler thread and read from callers and the preview callback.
   */
  @Volatile
  private var camera: Camera? = null

  @Volatile
  private var mCameraOpened: Boolean = false

  override var exposureTime: Long? = null
  override var iso: Int? = null
  override var autoExposure: Boolean? = null
  override var focusMode: String?
    get() {
      camera ?: return null
      return camera?.parameters?.focusMode
    }
    set(value) {
      camera?.run {
        return CameraUtils.setFocusMode(this, value)
      }
    }
  /**
   * Both sync methods dereference this with !!, so it must be set before an open or close task
   * runs.
   */
  override var lock: Semaphore? = null
  override var context: Context? = null
  private var recorder: Cam1MediaRecorder? = null
  private var surface: Surface? = null
  private var isRecording: Boolean = false
  /**
   * Stays -1 until openCamera is first called; it also tags every preview frame.
   */
  var cameraIndex: Int = -1
  override val isOpened: Boolean
    get() {
      synchronized(this) {
        return mCameraOpened
      }
    }

  override fun setOpened(value: Boolean) {

  }

  override fun openCamera(cameraDirection: CameraDirection, width: Int, height: Int) {
    Log.d(TAG, "openCamera ${Thread.currentThread().name} threadsCount: ${CameraUtils.numberOfThreads}")

    cameraIndex = cameraDirection.api1
    if (isOpening) return
    if (cameraHandlerThread == null) {
      cameraHandlerThread = HandlerThread(CAMERA_HANDLER_THREAD).apply { isDaemon = true }
      Log.d(TAG, "starting cameraHandlerThread threadsCount: ${CameraUtils.numberOfThreads}")
      cameraHandlerThread!!.start()
      cameraHandler = Handler(cameraHandlerThread!!.looper)
    }

    // The task reads cameraIndex when it runs, not when it was posted, so a second openCamera
    // before it runs changes which camera opens. Any RuntimeException from openCameraSync reaches
    // the listener with the timeout message, including a close timeout or a rejected parameter.
    cameraHandler?.post {
      Log.d(TAG, "openCamera cameraHandler post: ${Thread.currentThread().name} threadsCount: ${CameraUtils.numberOfThreads}")
      try {
        openCameraSync(cameraIndex, width, height)
      } catch (e: RuntimeException) {
        listener?.onError("Timeout opening camera!")
      }
    }
    // A new recorder replaces the old one on every call, and it is built on the caller's thread,
    // not the handler thread.
    recorder = Cam1MediaRecorder().also {
      it.listener = (object : Cam1MediaRecorder.Cam1RecorderListener {
        override fun onStarted(path: String) {
          // When recording starts, the camera is locked and reconnected. Preview then restarts on
          // the stored holder and surface before the listener is told.
          camera?.lock()
          camera?.reconnect()
          camera?.setPreviewDisplay(mSurfaceHolder)
          startPreview(mSurfaceHolder, null, surface)
          listener?.onStartedRecording()

        }

        override fun onFinished(path: String) {
          listener?.onFinishedRecording(path)
        }

        override fun onError(description: String, exception: Exception?, error: Error?) {
          listener?.onError(description, error, exception)
        }

      })

    }
  }

  val mPreviewCallback = object : Camera.PreviewCallback {
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
      listener?.let {
        // Size, orientation and format are read again for each frame, so frames follow the latest
        // open and setOrientation.
        val frame = CameraFrame(data, camWidth, camHeight, mOrientation, mPreviewFormat, cameraIndex).apply {
          api = 1
        }
        it.onPreviewFrame(frame)
      }

    }

  }

  override fun closeCamera(handler: () -> Unit) {
    // Posting puts this close behind any open already queued on the same thread.
    cameraHandler?.post {
      Log.d(TAG, "closeCamera cameraHandler post: ${Thread.currentThread().name} threadsCount: ${CameraUtils.numberOfThreads}")
      try {
        closeCameraSync(handler)
      } catch (e: RuntimeException) {
        listener?.onError("Timeout closing camera")
      }
      stopBackgroundThread()
    } ?: handler() // no thread means nothing is open, so closing is done at once

  }

  private var isOpening = false

  private fun stopBackgroundThread() {
    log(TAG, "startBackgroundThread")
    // quitSafely lets an open posted before this close still run.
    cameraHandlerThread?.quitSafely()
    cameraHandlerThread = null
    cameraHandler = null
  }

  private fun closeCameraSync(handler: () -> Unit) {
    // Waits up to 3.5 s. On timeout the exception goes to closeCamera's catch or, during an open,
    // out through openCameraSync.
    if (!lock!!.tryAcquire(3500, TimeUnit.MILLISECONDS)) {
      throw RuntimeException("Time out waiting to lock camera close.")
    }
    // Only a running recording is stopped, so a close reports no stop error or finished recording.
    if (recorder?.isRecording == true) recorder?.stopRecording(camera)
    recorder?.destroy()
    camera?.stopPreview()
    camera?.setPreviewCallback(null)
    camera?.release()
    camera = null
    mCameraOpened = false
    mSurfaceHolder = null
    // The caller's handler runs after the camera is released, while the lock is still held.
    handler()
    lock?.release()
  }

  private fun openCameraSync(camIndex: Int, width: Int, height: Int) {
    log(TAG, "openCameraSync close camera if it's already running ${Thread.currentThread().name} hash code: ${this.hashCode()} threadsCount: ${CameraUtils.numberOfThreads}")
    // Any camera this wrapper already holds is freed first, and that close takes and returns the
    // lock on its own before the open waits its 2.5 s.
    closeCameraSync {
      log(TAG, "camear was closed!!!")
    }
    log(TAG, "opening on thread ${Thread.currentThread().name} in: ${this.hashCode()}")
    log(TAG, "tryAcquire threadsCount: ${CameraUtils.numberOfThreads}")
    if (!lock!!.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
      throw RuntimeException("Time out waiting to lock camera opening.threadsCount: ${CameraUtils.numberOfThreads}")
    }
    Log.d(TAG, "openCameraSync ${Thread.currentThread().name}")
    // Retry opening the camera a few times before giving up
    var keepGoing = true
    var retry: Int = 0
    // Up to four open attempts with 500 ms pauses, about 1.5 s of sleeping at most; after the last
    // failure the lock is released and the listener hears that the camera failed to open.
    while (keepGoing) {
      try {
        camera = Camera.open(camIndex)
      } catch (e: RuntimeException) {
        if (retry >= 3) {
          lock?.release()
          listener?.onFailedToOpen()
          return
        }
        retry++
        Thread.sleep(500L)
        continue
      }
      // A null result counts as a failed attempt, just like an exception.
      if (camera == null) {
        if (retry >= 3) {
          lock?.release()
          listener?.onFailedToOpen()
          return
        }
        retry++
        Thread.sleep(500L)
      } else keepGoing = false
    }
    try {
      var format = CameraFormat(camIndex)
      val parameters = camera?.parameters
      parameters?.previewFormat = ImageFormat.NV21
      val pSize = CameraUtils.getClosestPreviewSize(parameters!!,
          width, height)
      parameters.setPreviewSize(pSize.width, pSize.height)

      // Read back from the parameters instead of taken from pSize, so frames carry the size the
      // parameters report.
      camWidth = parameters.previewSize.width
      camHeight = parameters.previewSize.height
      camera?.setParameters(parameters)
      log(TAG, "opened ${Thread.currentThread().name} in: ${this.hashCode()}")
      // isOpening is never set true, so the guard in openCamera never returns early.
      isOpening = false
      CameraUtils.getCurrentCameraInfo(camera, camIndex)
      // Set only after setParameters succeeds, so isOpened stays false if applying the parameters
      // throws.
      mCameraOpened = true
      mPreviewFormat = parameters.previewFormat
      format.previewFormat = parameters.previewFormat
      parameters.getPreviewFpsRange(format.previewFpsRange)
      format.supportedFpsRanges = parameters.supportedPreviewFpsRange
      format.supportedPreviewSizes = parameters.supportedPreviewSizes
      format.supportedPictureSizes = parameters.supportedPictureSizes
      format.supportedPreviewFormats = parameters.supportedPreviewFormats
      format.supportedFocusFormats = parameters.supportedFocusModes
      format.previewSize = parameters.previewSize
      format.device = CameraUtils.deviceName
      val expCharacteristics = CameraExtraCharacteristics(parameters.supportedPreviewFpsRange, parameters.supportedFocusModes)
      // The extension's result is overwritten with the API level, the preview size that was set,
      // the fps ranges and focus modes, and the direction for this index.
      val data = parameters.toCameraData().apply {
        this.api = 1
        this.previewSize = FrameSize(parameters.previewSize.width, parameters.previewSize.height)
        this.cameraExtraCharacteristics = expCharacteristics
        this.direction = CameraDirection.fromInt(camIndex)
      }
      listener?.onCameraOpened(data)
    } finally {
      // Released only after onCameraOpened, so a close posted meanwhile waits until the listener
      // has run, and also when reading or setting the parameters throws.
      lock?.release()
    }

  }


  override fun setOrientation(angle: Int) {
    mOrientation = angle
    // If no camera is open, only mOrientation changes, and later frames still carry it.
    camera?.setDisplayOrientation(angle)
  }

  override fun startPreview(surfaceHolder: SurfaceHolder?,
                            textureView: TextureView?, surface: Surface?) {
    // A stored holder is kept over the argument; only closeCameraSync or setPreviewDisplay
    // replaces it. The surface is always overwritten and is reused when recording restarts the
    // preview.
    if (mSurfaceHolder == null)
      mSurfaceHolder = surfaceHolder
    this.surface = surface

    if (mSurfaceHolder != null) {

      camera?.setPreviewDisplay(mSurfaceHolder)
      camera?.setPreviewCallback(mPreviewCallback)
      camera?.startPreview()

    } else if (textureView != null) {
      Logger.log(TAG, "should start preview with textureview!")
    } else {
      Logger.log(TAG, "can't start preview!!!")
      listener?.onError("can't start preview")
    }

  }

  override fun startRecordingVideo(surfaceHolder: SurfaceHolder?, textureView: TextureView?,
                                   surface: Surface?, size: FrameSize,
                                   absPath: String) {
    // Only the camera, path and size are passed on, and nothing happens before openCamera has
    // created a recorder.
    recorder?.startRecording(camera, absPath, size)
  }

  override fun stopRecordingVideo(surfaceHolder: SurfaceHolder?, textureView: TextureView?,
                                  surface: Surface?) {
    recorder?.stopRecording(camera)
  }

  override fun setPreviewDisplay(holder: SurfaceHolder?) {
    mSurfaceHolder = holder
  }

  override fun setRecording(value: Boolean) {
    isRecording = value
  }

  override fun isRecording(): Boolean {
    // Taken from the recorder; false before the first openCamera.
    return recorder?.isRecording ?: false
  }

  override fun addListener(listener: CameraWrapperListener) {
    // Replaces the single listener instead of adding to a list.
    this.listener = listener
  }

}
