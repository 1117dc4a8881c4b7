package co.obdato.mirrorcoach

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.widget.ImageView
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.graphics.ImageFormat
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.SurfaceView
import co.obdato.mirrorcoach.ui.mainscene.MainActivity
import obdato.co.cameraview.CameraView
import obdato.co.mirrorcoach.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

/**
 * The host's part of a run: the stand-in cameras that Robolectric offers, the surface lifecycle a
 * device would drive, frames fed into the shadow camera, and the main looper's clock.
 */
object AppHost {
    /**
     * The application of the Robolectric test that is running.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes go straight to the app's preference file, and values of other types are skipped.
     * commit() makes them visible before the app starts.
     */
    fun prefs(vararg values: Pair<String, Any>) {
        val editor = app.getSharedPreferences("VideoDelayPrefs", Context.MODE_PRIVATE).edit()
        for ((key, value) in values) when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
        }
        editor.commit()
    }

    /** Registers a back and a front camera for both camera APIs and grants the camera permission. */
    fun registerCameras() {
        // Audio is granted along with the camera, so no permission prompt stops the launch.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Api 1 ids: 0 is back, 1 is front.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val manager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Camera2 ids run the other way: 0 is front, 1 is back.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (size in listOf(Size(640, 480), Size(1280, 720))) {
                sizes.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size)
            }
            Shadow.extract<HostCameraCharacteristics>(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
                set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
                set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 3, 4))
                // The key is looked up by name through reflection; an empty array lists no extra
                // keys.
                @Suppress("UNCHECKED_CAST")
                set(CameraCharacteristics::class.java.getField("REQUEST_AVAILABLE_CHARACTERISTICS_KEYS").get(null) as CameraCharacteristics.Key<IntArray>, IntArray(0))
            }
            shadowOf(manager).addCamera(id, characteristics)
        }
    }

    /** Starts the app from its launcher activity, as a user opens it, with the surface ready. */
    fun launch(): ActivityController<MainActivity> {
        registerCameras()
        // setup() moves the activity through create, start, resume and visible before the surface
        // callbacks run.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        surfaceReady(controller.get())
        return controller
    }

    fun surfaceReady(activity: MainActivity) {
        val cameraView = activity.findViewById<CameraView>(R.id.cameraView)
        // Only the first SurfaceView child is driven; with none, nothing happens.
        val surfaceView = (0 until cameraView.childCount).map { cameraView.getChildAt(it) }.filterIsInstance<SurfaceView>().firstOrNull() ?: return
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        // Each callback gets created and then changed at 640x480, the order a device reports them
        // in.
        for (callback in holder.callbacks) {
            callback.surfaceCreated(holder)
            callback.surfaceChanged(holder, 0, 640, 480)
        }
    }

    /** The camera that api 1 opened, once its preview runs and the app has set up its converter. */
    fun previewingCamera(activity: MainActivity): Camera {
        var camera: Camera? = null
        // Ready only once the preview runs and the converter has a listener. The private fields
        // are found by name, so renaming them breaks this.
        waitFor("the camera preview to start") {
            camera = field(activity.cameraView, "mCameraWrapper")?.let { field(it, "camera") } as Camera?
            camera?.let { shadowOf(it).isPreviewing } == true && activity.yuvConverter?.listener != null
        }
        return camera!!
    }

    /** Starts the app on the bitmap path: camera api 1 and the native renderer. */
    fun startBitmapPath(vararg prefs: Pair<String, Any>): Pair<MainActivity, Camera> {
        // The given prefs are written after the defaults, so they can override the api or the
        // renderer.
        prefs("PREFS_API" to 1, "PREFS_RENDERER" to "native", *prefs)
        val activity = launch().get()
        return activity to previewingCamera(activity)
    }

    /** Feeds one frame and waits until the converted picture is on screen; returns its grey level. */
    fun show(activity: MainActivity, camera: Camera, luma: Int): Int {
        // A rise in tvCounter marks that the frame was converted.
        val before = activity.tvCounter
        shadowOf(camera).invokePreviewCallback(frame(luma))
        waitFor("a converted frame") { activity.tvCounter > before }
        // The sleep and the extra idle give the bitmap time to be posted to the view.
        Thread.sleep(50)
        idle()
        val bitmap = (activity.findViewById<ImageView>(R.id.outputImageView).drawable as BitmapDrawable).bitmap
        // A grey frame gives equal channels, so green stands for the level; (10,10) stays off the
        // edges.
        return Color.green(bitmap.getPixel(10, 10))
    }

    /** A 640x480 NV21 frame of one grey level. */
    fun frame(luma: Int, width: Int = 640, height: Int = 480): ByteArray =
        ByteArray(width * height * 3 / 2) { if (it < width * height) luma.toByte() else 128.toByte() }

    /**
     * Runs main-looper tasks that are already due, without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds, while background threads work. */
    fun waitFor(what: String, timeoutMs: Long = 5000, condition: () -> Boolean) {
        // A wall-clock deadline, because background threads run in real time and the looper clock
        // never moves here.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun field(target: Any, name: String): Any? {
        // Walks up the superclasses, since getDeclaredField only sees fields declared on the class
        // itself.
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }.get(target)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw NoSuchFieldException(name)
    }
}
