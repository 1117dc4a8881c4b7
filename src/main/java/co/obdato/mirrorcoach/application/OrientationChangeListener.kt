/*
 * Maps raw sensor angles from OrientationEventListener into coarse Surface rotations and calls
 * handler with a rotation in degrees plus that Surface value. onOrientationChanged sorts the angle
 * into a range and compares the result with previousOrientation, so the handler runs only when
 * that range changes. reportOrientationChanged picks the degrees to pass on, and its read of
 * deviceOrientation works out the device's natural orientation once, under a lock, on the first
 * report.
 */
package co.obdato.mirrorcoach.application

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import java.util.concurrent.locks.ReentrantLock

/**
 * Custom OrientationEventListener to provide compatible ImageOrientation data
 */
open class OrientationChangeListener(val context: Context,
                                     var handler:(rotation: Float, orientation: Int)->Unit) : OrientationEventListener(context)  {

    companion object {
        /**
         * Zero means the natural orientation has not been computed yet. The values stored later
         * are Configuration's portrait and landscape constants, which are nonzero.
         */
        const val ORIENTATION_UNDEFINED = 0
        const val TAG = "OrientationChangeListener"
    }

    /**
     * Starts at ORIENTATION_UNKNOWN so the first angle that falls in a range is always reported.
     */
    private var previousOrientation: Int = ORIENTATION_UNKNOWN
    private var defaultScreenOrientation: Int = ORIENTATION_UNDEFINED
    private var degrees: Float = 0f
    private val lock = ReentrantLock(true)

    override fun onOrientationChanged(orientation: Int) {

        val currentOrientation: Int
        // Angles in the gaps (31–59, 121–149, 211–239, 301–329) give ORIENTATION_UNKNOWN and reset
        // previousOrientation without a callback. For example, 45 then 10 reports ROTATION_0
        // again, even if that was the last report.
        if ((0..30).contains(orientation)) {
            currentOrientation = Surface.ROTATION_0
            degrees = 270f
        }
        else if ((60..120).contains(orientation)) {
            currentOrientation = Surface.ROTATION_90
            degrees = 180f
        }
        else if ((150..210).contains(orientation)) {
            currentOrientation = Surface.ROTATION_180
            degrees = 90f
        }
        else if ((240..300).contains(orientation)) {
            currentOrientation = Surface.ROTATION_270
            degrees = 90f
        }
        else if ((330..1000).contains(orientation)) {
            currentOrientation = Surface.ROTATION_0
            degrees = 90f
        }
        else
            currentOrientation = ORIENTATION_UNKNOWN

        // A raw angle of ORIENTATION_UNKNOWN, sent when the device lies flat, leaves the last
        // range in place.
        if ((previousOrientation != currentOrientation) && (orientation != ORIENTATION_UNKNOWN)) {
            previousOrientation = currentOrientation
            if (currentOrientation != ORIENTATION_UNKNOWN)
                reportOrientationChanged(currentOrientation)

        }
    }

    private fun reportOrientationChanged(currentOrientation: Int) {
        val deviceRotation = deviceOrientation
        val rotation: Float
        // Example: ROTATION_90 reaches the else branch and reports 180, while ROTATION_0 reports
        // 270.
        when (currentOrientation) {
            Surface.ROTATION_180 -> {
                rotation = 90f
            }
            Surface.ROTATION_270 -> {
                rotation = 0f
            }

            Surface.ROTATION_0 -> {
                rotation = 270f
            }
            else -> rotation = 180f
        }

        handler.invoke(rotation, currentOrientation)
    }

    private val deviceOrientation: Int get(){
        // Recomputed on any read while the value is still zero. Once set to a nonzero constant, it
        // is reused.
        if (defaultScreenOrientation == ORIENTATION_UNDEFINED) {
            lock.lock()
            defaultScreenOrientation = initDeviceDefaultOrientation(context)
            lock.unlock()
        }
        return defaultScreenOrientation
    }

    private fun initDeviceDefaultOrientation(context: Context) : Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val config = context.resources.configuration
        val rotation = windowManager.defaultDisplay.rotation

        // Defaults to landscape unless the rotation and configuration show a natural portrait
        // device.
        var defaultDeviceOrientation: Int = Configuration.ORIENTATION_LANDSCAPE
        val part_a =
                ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                        config.orientation != Configuration.ORIENTATION_LANDSCAPE)

        val part_b =
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Rotation 0 with a portrait configuration, or rotation 90 with a landscape one, both mean
        // the device is naturally portrait.
        if (part_a || part_b)
            defaultDeviceOrientation = Configuration.ORIENTATION_PORTRAIT


        return defaultDeviceOrientation
    }
}
