/*
 * Stores the app's user settings in one private SharedPreferences file and exposes each setting as
 * a typed property on a singleton. Getters read straight from the store with a built-in default,
 * and setters write through an editor with apply(), so this object keeps no copies of the values.
 * Some settings change form when stored: enums go through an int, float or string, preview size
 * and fps range are each split over two int keys, and the delay is saved as a Float.
 * compressedFrames also depends on the OS level and on api.
 */
package co.obdato.mirrorcoach.repos

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.FrameSize

import co.obdato.mirrorcoach.application.VideoDelay
import co.obdato.mirrorcoach.enums.Renderer
import co.obdato.mirrorcoach.enums.Rotations
import co.obdato.mirrorcoach.enums.toRotation

object SharedPrefsRepo {
    /**
     * Looked up from the application instance on every access. The private setter discards
     * whatever is assigned, so the property acts as read-only.
     */
    var prefs: SharedPreferences
        get() = VideoDelay.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        private set(value) {}

    private const val PREFS_NAME = "VideoDelayPrefs"
    private const val PREFS_CAMERA = "PREFS_CAMERA"
    private const val PREFS_RENDERER = "PREFS_RENDERER"
    private const val PREFS_SHOW_INFO = "PREFS_SHOW_INFO"
    private const val PREFS_AUTO_START_MJPEG = "PREFS_AUTO_START_MJPEG"
    private const val PREFS_DELAY_TIME = "PREFS_DELAY_TIME"
    private const val PREFS_REMEMBER_DELAY_TIME = "PREFS_REMEMBER_DELAY_TIME"
    private const val PREFS_EXPERIMENTAL_DELAY = "PREFS_EXPERIMENTAL_DELAY"
    private const val PREFS_PREVIEW_WIDTH = "PREFS_PREVIEW_WIDTH"
    private const val PREFS_PREVIEW_HEIGHT = "PREFS_PREVIEW_HEIGHT"
    private const val PREFS_API = "PREFS_API"
    private const val PREFS_GRID_COLS = "PREFS_GRID_COLS"
    private const val PREFS_GRID_ROWS = "PREFS_GRID_ROWS"
    private const val PREFS_FPS_LOWER = "PREFS_FPS_LOWER"
    private const val PREFS_FPS_UPPER = "PREFS_FPS_UPPER"
    private const val PREFS_COUNTDOWN = "PREFS_COUNTDOWN"
    private const val PREFS_RECORD_BUFFER = "PREFS_RECORD_BUFFER"
    private const val PREFS_LAST_MJPEG_URL = "PREFS_LAST_MJPEG_URL"
    private const val PREFS_AUTO_HIDE_MENU = "PREFS_AUTO_HIDE_MENU"
    private const val PREFS_TOUCH_SCREEN = "PREFS_TOUCH_SCREEN"
    private const val PREFS_COMPRESSED_FRAMES = "PREFS_COMPRESSED_FRAMES"
    private const val PREFS_TRESHOLD_MIC = "PREFS_TRESHOLD_MIC"
    private const val PREFS_FOCUS_MODE = "PREFS_FOCUS_MODE"

    /**
     * Saved as a Float under a key literal that is not among the constants. toRotation maps it
     * back, and 0 is used when nothing has been saved.
     */
    var rotation: Rotations
        get() = prefs.getFloat("PREFS_ROTATIONS", 0F).toRotation()
        set(value) {
            prefs.edit().putFloat("PREFS_ROTATIONS", value.toFloat()).apply()
        }

    var compressedFrames: Boolean
        get() {
            // Returns false below Android N, or when api is 1, whatever is stored. Otherwise it
            // returns the stored flag, which defaults to true. For example, on API 24 with api at
            // its default of 2, the result is true.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                false
            } else if (api == 1) {
                false
            } else {
                prefs.getBoolean(PREFS_COMPRESSED_FRAMES, true)
            }
        }
        set(value) {
            prefs.edit().putBoolean(PREFS_COMPRESSED_FRAMES, value).apply()
        }

    /**
     * SoundPlayer passes this to ToneGenerator as the volume, which the platform takes as 0 to
     * 100.
     */
    var slowMotionVolume: Int
        get() = prefs.getInt("slowmotionVolume", 100)
        set(value) {
            prefs.edit().putInt("slowmotionVolume", value).apply()
        }

    var focusMode: String?
        get() = prefs.getString(PREFS_FOCUS_MODE, "off")
        set(value) {
            prefs.edit().putString(PREFS_FOCUS_MODE, value).apply()
        }

    var recordBuffer: Boolean
        get() = prefs.getBoolean(PREFS_RECORD_BUFFER, false)
        set(value) {
            prefs.edit().putBoolean(PREFS_RECORD_BUFFER, value).apply()
        }

    var autoHideMenu: Boolean
        get() = prefs.getBoolean(PREFS_AUTO_HIDE_MENU, true)
        set(value) {
            prefs.edit().putBoolean(PREFS_AUTO_HIDE_MENU, value).apply()
        }

    /**
     * When no URL has been saved, the empty default is returned, so the non-null assertion holds.
     */
    var mjpegUrl: String
        get() = prefs.getString(PREFS_LAST_MJPEG_URL, "")!!
        set(value) {
            prefs.edit().putString(PREFS_LAST_MJPEG_URL, value).apply()
        }

    var touchScreenDelay: Boolean
        get() = prefs.getBoolean(PREFS_TOUCH_SCREEN, true)
        set(value) {
            prefs.edit().putBoolean(PREFS_TOUCH_SCREEN, value).apply()
        }

    var micTreshold: Int
        get() = prefs.getInt(PREFS_TRESHOLD_MIC, -30)
        set(value) {
            prefs.edit().putInt(PREFS_TRESHOLD_MIC, value).apply()
        }

    /**
     * The default depends on the OS: 1 below Android N, 2 from N on. compressedFrames reads this
     * value.
     */
    var api: Int
        get() = prefs.getInt(
                PREFS_API,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) 1 else 2
        )
        set(value) {
            prefs.edit().putInt(PREFS_API, value).apply()
        }

    /**
     * Saved as the enum's internal int and converted back with fromInt. On first run, fromInt
     * receives 0.
     */
    var cameraDirection: CameraDirection
        get() = CameraDirection.fromInt(prefs.getInt(PREFS_CAMERA, 0))
        set(value) {
            prefs.edit().putInt(PREFS_CAMERA, value.internalValue).apply()
        }

    var renderer: Renderer
        get() {
            val name = prefs.getString(PREFS_RENDERER, "rs")
            return Renderer.fromString(name)
        }
        set(value) {
            prefs.edit().putString(PREFS_RENDERER, value.description).apply()
        }

    private val previewSizeHelper: FrameSize
        get() {
            val width = prefs.getInt(PREFS_PREVIEW_WIDTH, 640)
            val height = prefs.getInt(PREFS_PREVIEW_HEIGHT, 480)

            return FrameSize(width, height)
        }

    /**
     * Width and height are stored under separate keys and default to 640 by 480. Each read builds
     * a new FrameSize.
     */
    var previewSize: FrameSize
        get() = previewSizeHelper
        set(value) = setPreviewSizeHelper(value)

    private fun setPreviewSizeHelper(size: FrameSize) {
        prefs.edit().putInt(PREFS_PREVIEW_WIDTH, size.width).apply()
        prefs.edit().putInt(PREFS_PREVIEW_HEIGHT, size.height).apply()
    }

    private fun getFpsRangeHelper(): IntArray {
        return intArrayOf(prefs.getInt(PREFS_FPS_LOWER, 30000), prefs.getInt(PREFS_FPS_UPPER, 30000))
    }

    var gridColumns: Int
        get() = prefs.getInt(PREFS_GRID_COLS, 1)
        set(value) {
            prefs.edit().putInt(PREFS_GRID_COLS, value).apply()
        }

    var gridRows: Int
        get() = prefs.getInt(PREFS_GRID_ROWS, 1)
        set(value) {
            prefs.edit().putInt(PREFS_GRID_ROWS, value).apply()
        }

    /**
     * Stored as lower then upper bound, each defaulting to 30000. Each read returns a new array,
     * so changing its elements saves nothing. The setter reads indices 0 and 1, so a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    var fpsRange: IntArray
        get() = getFpsRangeHelper()
        set(value) = setFpsRangeHelper(value)

    private fun setFpsRangeHelper(lowerUpper: IntArray) {
        prefs.edit().putInt(PREFS_FPS_LOWER, lowerUpper[0]).apply()
        prefs.edit().putInt(PREFS_FPS_UPPER, lowerUpper[1]).apply()
    }

    var showInfo: Boolean
        get() = prefs.getBoolean(PREFS_SHOW_INFO, false)
        set(value) {
            prefs.edit().putBoolean(PREFS_SHOW_INFO, value).apply()
        }

    var autoStartMjpeg: Boolean
        get() = prefs.getBoolean(PREFS_AUTO_START_MJPEG, false)
        set(value) {
            prefs.edit().putBoolean(PREFS_AUTO_START_MJPEG, value).apply()
        }

    /**
     * Widened from the stored Float on read, so a saved value can come back slightly changed: 0.1
     * returns as 0.10000000149011612.
     */
    var delayTime: Double
        get() = prefs.getFloat(PREFS_DELAY_TIME, 3F).toDouble()
        set(value) {
            prefs.edit().putFloat(PREFS_DELAY_TIME, value.toFloat()).apply()
        }

    var rememberDelay: Boolean
        get() = prefs.getBoolean(PREFS_REMEMBER_DELAY_TIME, false)
        set(value) {
            prefs.edit().putBoolean(PREFS_REMEMBER_DELAY_TIME, value).apply()
        }

    var countDown: Boolean
        get() = prefs.getBoolean(PREFS_COUNTDOWN, true)
        set(value) {
            prefs.edit().putBoolean(PREFS_COUNTDOWN, value).apply()
        }

    var experimentalDelay: Boolean
        // Always off; the stored value is not read back
        get() = false
        set(value) {
            prefs.edit().putBoolean(PREFS_EXPERIMENTAL_DELAY, value).apply()
        }
}
