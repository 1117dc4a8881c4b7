/*
 * Hosts a camera preview inside a FrameLayout and drives a camera wrapper picked by API number.
 * openCamera adds a CameraSurfaceView once, checks permissions, drops any current wrapper and
 * creates a new one that shares this view's single-permit semaphore and listener. Preview starts
 * only when the camera is open and the surface has changed; whichever of those events comes second
 * calls startPreview, and the surfaceCreated flag ties them together. Each frame goes from the
 * wrapper listener through an FpsCounter to the CameraViewListener, posted to the main looper if
 * that was requested. The camera properties pass straight through to the current wrapper, so
 * before openCamera they read as defaults and ignore writes.
 */
package obdato.co.cameraview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.hardware.camera2.CameraAccessException
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat

import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.CameraFrame
import obdato.co.cameraview.dtos.FrameSize
import obdato.co.cameraview.surfaces.CameraSurface
import obdato.co.cameraview.surfaces.CameraSurfaceListener
import obdato.co.cameraview.surfaces.CameraSurfaceView
import obdato.co.cameraview.utils.Constants
import obdato.co.cameraview.utils.Logger
import obdato.co.cameraview.utils.PermissionsHelper
import obdato.co.cameraview.wrappers.CameraWrapper
import obdato.co.cameraview.wrappers.CameraWrapper1
import obdato.co.cameraview.wrappers.CameraWrapper2
import obdato.co.cameraview.wrappers.CameraWrapperListener

import java.util.concurrent.Semaphore

class CameraView(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs), ActivityCompat.OnRequestPermissionsResultCallback {
    internal val TAG = "CameraView"
    private val CAM_REQUESTCODE = 123
    private var mSelectedSurface = "surfaceview"
    internal var mSurfaceHolder: SurfaceHolder? = null
    private var mCameraWrapper: CameraWrapper? = null
    private var mCameraSurface: CameraSurface? = null
    /**
     * One permit, handed to every wrapper that openCamera creates, so each wrapper this view makes
     * uses the same lock.
     */
    private val lock: Semaphore = Semaphore(1)
    internal var listener: CameraViewListener? = null
    internal var fpsCounter: FpsCounter? = null
    private var mAttrs: AttributeSet? = null
    /**
     * Holds either a Configuration orientation constant taken from the Activity or a raw angle
     * from setOrientation, because both write to this one field.
     */
    private var mOrientation = Configuration.ORIENTATION_UNDEFINED
    /**
     * Set by addCallback; when true, each preview frame is posted to the main looper and not
     * delivered on the thread that produced it.
     */
    internal var mCallbackOnMainThread = false
    /**
     * Passed as the third argument to the wrapper's startPreview; it stays null unless a caller
     * assigns it.
     */
    var surface: Surface? = null

    init {
        mAttrs = attrs
        // The typed array is null when the context is null, so each value falls back to null; the
        // values read here are only logged.
        val typedArray = context?.theme?.obtainStyledAttributes(
                attrs,
                R.styleable.CameraView,
                0, 0)
        val api = typedArray?.getInt(R.styleable.CameraView_api, Constants.DEFAULT_API)
        val width = typedArray?.getInt(R.styleable.CameraView_cameraWidth, Constants.DEFAULT_WIDTH)
        val height = typedArray?.getInt(R.styleable.CameraView_cameraHeight, Constants.DEFAULT_HEIGHT)
        val surface = typedArray?.getString(R.styleable.CameraView_surface)
        typedArray?.recycle()

        val activity = getActivityFromContext(context)
        activity?.let {
            mOrientation = it.resources.configuration.orientation
        }

        Logger.log(TAG, "CameraView init api: " + api + " width: " + width + " height: " + height + " surface: " + surface + " mOrientation: " + mOrientation)
    }

    var verboseLogging: Boolean
        get() = Logger.verbose
        set(value) {
            Logger.verbose = value
        }

    var fpsRange: IntArray
        get() {
            // Gives {0, 0} while no wrapper exists.
            return mCameraWrapper?.fpsRange ?: intArrayOf(0,0)
        }
        set(value) {
            mCameraWrapper?.fpsRange = value
            return
        }

    var iso: Double?
        get() {
            return mCameraWrapper?.iso?.toDouble()
        }
        set(value) {
            // The Double is truncated toward zero on the way in, so 100.7 is stored as 100 and
            // reads back as 100.0.
            mCameraWrapper?.iso = value?.toInt()
            return
        }

    var exposureTime: Long?
        get() {
            return mCameraWrapper?.exposureTime
        }
        set(value) {
            mCameraWrapper?.exposureTime = value
            return
        }

    /**
     * The getter ignores the backing field and reports 0.0 until the first frame creates the
     * FpsCounter.
     */
    var averageFps: Double = 0.0
        get() {
            return fpsCounter?.averageFps ?: 0.0
        }

    var focusMode: String
        get() = mCameraWrapper?.focusMode ?: ""
        set(value) {
            mCameraWrapper?.focusMode = value
            return
        }

    var autoExposure: Boolean?
        get() = mCameraWrapper?.autoExposure
        set(value) {
            mCameraWrapper?.autoExposure = value
            return
        }

    /**
     * Filled by onCameraOpened; toggleRecording does nothing until this holds a preview size.
     */
    var cameraData: CameraData? = null

    var fps: Double = 0.0
        get() {
            return fpsCounter?.fps ?: 0.0
        }

    fun addSurface(surface: Surface) {
        mCameraWrapper?.addSurface(surface)

    }

    /**
     * Volatile, so a write in one thread is visible to reads in another. It is true from
     * onSurfaceChanged until onSurfaceDestroyed.
     */
    @Volatile
    internal var surfaceCreated = false

    /**
     * cameraApi 1 selects CameraWrapper1 and any other value selects CameraWrapper2; for example,
     * 2 and 0 both give CameraWrapper2.
     */
    fun openCamera(cameraPosition: CameraDirection, width: Int = 800, height: Int = 600, cameraApi: Int = 1) {
        val thisThread: Thread = Thread.currentThread()
        Logger.log(TAG, "openCamera!!! api: " + cameraApi + " thread: " + thisThread.name)

        // The surface view is created and added once, and later calls reuse it.
        if (mSelectedSurface == "surfaceview" && mCameraSurface == null) {
            mCameraSurface = CameraSurfaceView(context, mAttrs)
            mSurfaceHolder = mCameraSurface?.surfaceHolder

            mCameraSurface?.addListener(mCameraSurfaceListener)

            addView(mCameraSurface as CameraSurfaceView)


        }
        // When permission is missing, a request is started and nothing is opened; openCamera has
        // to be called again after the grant. With no Activity in the context chain, the check
        // passes.
        if (hasPermissions()) {
            // closing current camera
            if (mCameraWrapper != null) {
                // The close callback only logs, and the reference is cleared at once without
                // waiting for that callback.
                mCameraWrapper?.closeCamera {
                    Logger.log(TAG, "closedCamera")

                }
                mCameraWrapper = null

            }

            if (cameraApi == 1) {
                Logger.log(TAG, "should open camera 1!")

                mCameraWrapper = CameraWrapper1()
                mCameraWrapper?.lock = lock

                mCameraWrapper?.addListener(mCameraWrapperListener)
                mCameraWrapper?.openCamera(cameraPosition, width, height)

            } else {
                Logger.log(TAG, "should open camera 2!")

                mCameraWrapper = CameraWrapper2.newInstance()
                mCameraWrapper?.lock = lock
                // Only the Camera2 wrapper is given the context.
                mCameraWrapper?.context = context

                mCameraWrapper?.addListener(mCameraWrapperListener)
                mCameraWrapper?.openCamera(cameraPosition, width, height)
            }

        }

        Log.d(TAG, "Open Camera outisde runnable, " + thisThread.name)
    }

    private val mCameraWrapperListener = object : CameraWrapperListener {
        // Reset on each open, so onPreviewStarted fires once per open, with that open's first
        // frame.
        var firstFrame = true

        override fun onCameraOpened(cameraData: CameraData) {

            this@CameraView.cameraData = cameraData
            val thisThread: Thread = Thread.currentThread()
            Logger.log(TAG, "onCameraOpened " + thisThread.name + "obj: " + hashCode())
            // If the surface has already changed, preview starts here; otherwise onSurfaceChanged
            // starts it later.
            if (surfaceCreated) startPreview(mSurfaceHolder, null)
            listener?.onOpened(cameraData)
            firstFrame = true

        }

        override fun onCameraClosed() {
        }

        override fun onPreviewFrame(frame: CameraFrame) {
            if (firstFrame) {
                listener?.onPreviewStarted(frame)
                firstFrame = false
            }
            // Created on the first frame and kept across reopenings, so the averages carry over.
            if (fpsCounter == null) {
                fpsCounter = FpsCounter()
            }
            fpsCounter?.newFrame()
            if (!mCallbackOnMainThread) listener?.onPreviewFrame(frame) else {
                // The lambda reads the listener when it runs, so a listener replaced in the
                // meantime gets the frame.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    listener?.onPreviewFrame(frame)
                }
            }
        }


        override fun onFailedToOpen() {
            listener?.onFailToOpen()
        }


        override fun onStartedRecording() { listener?.onStartedRecording() }
        override fun onFinishedRecording(absPath: String?) { listener?.onFinishedRecording(absPath) }



        override fun onError(description: String?, error: Error?, expception: Exception?) {
            Log.e(TAG, "onError " + description)
            listener?.onError(description,error,expception)
        }

    }

    private val mCameraSurfaceListener = object : CameraSurfaceListener {
        override fun onSurfaceCreated(surfaceHolder: SurfaceHolder?) {
            Logger.log(TAG, "onSurfaceCreated()")

            mSurfaceHolder = surfaceHolder
            // Only hands the holder to the wrapper; preview waits for onSurfaceChanged.
            mCameraWrapper?.setPreviewDisplay(mSurfaceHolder)
        }

        override fun onSurfaceDestroyed() {
            Logger.log(TAG, "onSurfaceDestroyed()")

            surfaceCreated = false
        }

        override fun onSurfaceChanged(surfaceHolder: SurfaceHolder?) {
            Logger.log(TAG, "onSurfaceChanged()")
            // startPreview does nothing while the camera is not open; in that case onCameraOpened
            // starts preview later because the flag is set just after.
            startPreview(surfaceHolder, null)
            surfaceCreated = true
        }

    }

    /**
     * The next startPreview overwrites this angle with the configuration orientation.
     */
    fun setOrientation(angle: Int) {
        this.mOrientation = angle
        mCameraWrapper?.setOrientation(angle)
    }

    @Throws(CameraAccessException::class)
    fun capture() {
        mCameraWrapper?.capture()
    }


    /**
     * The textureView argument is not used, and null is always passed on for it. Preview starts
     * only when the wrapper reports it is opened.
     */
    internal fun startPreview(surfaceholder: SurfaceHolder?, textureView: TextureView?) {
        val activity = getActivityFromContext(context)
        activity?.let {
            mOrientation = it.resources.configuration.orientation
        }
        mCameraWrapper?.let {
            Logger.log(TAG, "" + it.isOpened)

            if (it.isOpened) {
                it.startPreview(surfaceholder, null, surface)
            }
        }
    }


    /**
     * Walks the baseContext chain while each context is a ContextWrapper and keeps the last
     * Activity it meets. It returns null for a null context or when no Activity is found.
     */
    private fun getActivityFromContext(_context: Context?): Activity? {
        var context = _context
        if (context == null) {
            return null
        }
        var result: Activity? = null
        while (context is ContextWrapper) {
            if (context is Activity) {
                result = context
            }
            context = context.baseContext
        }
        return result
    }


    /**
     * Returns false only when an Activity exists and permissions are missing, and in that case it
     * also starts the permission request.
     */
    private fun hasPermissions(): Boolean {
        val activity = getActivityFromContext(context)
        if (activity != null) {
            if (!PermissionsHelper.hasPermissions(context)) {
                PermissionsHelper.askForPermissions(context, activity, CAM_REQUESTCODE)
                return false
            }
        }
        return true
    }

    fun closeCamera(handler: () -> Unit) {
        mCameraWrapper?.closeCamera(handler)
    }
    /**
     * Closes the camera but keeps the wrapper reference.
     */
    fun deinit(){
        if(mCameraWrapper != null)
            mCameraWrapper?.closeCamera {
            Logger.log(TAG, "cloaseCamera in deinit")
        }
    }
    /**
     * Holds a single listener, so each call replaces the previous one.
     */
    fun addCallback(callback: CameraViewListener, onMainThread: Boolean = false) {
        this.listener = callback
        this.mCallbackOnMainThread = onMainThread
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CAM_REQUESTCODE) {
            // Only the first result is checked: PERMISSION_GRANTED (0) counts as success and
            // PERMISSION_DENIED (-1) as a rejection. Success is only logged.
            if (grantResults.isNotEmpty() && grantResults[0] >= 0) {
                Logger.log(TAG, "got permissions will open camera")
            } else {
                listener?.onRejectedPermission()
            }
        }
    }

    /**
     * Does nothing unless cameraData has a preview size and a wrapper exists. Otherwise the
     * wrapper's recording state decides whether to stop or start, and a new recording uses the
     * preview size.
     */
    fun toggleRecording(path: String) {
        val isRecording: Boolean? = this.mCameraWrapper?.isRecording()
        val previewSize: FrameSize? = this.cameraData?.previewSize
        previewSize?.let { size ->
            isRecording?.let { recording ->
                if (recording) {
                    Log.d(TAG, "stopRecordingVideo")
                    this.mCameraWrapper?.stopRecordingVideo(mSurfaceHolder, null, null)
                } else {
                    Log.d(TAG, "startRecordingVideo")
                    this.mCameraWrapper?.startRecordingVideo(mSurfaceHolder, null, null, size, path)
                }
            }
        }

    }

}
