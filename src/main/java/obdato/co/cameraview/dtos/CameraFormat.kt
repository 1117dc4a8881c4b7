/*
 * Holds a legacy android.hardware.Camera's supported and chosen preview, picture and fps settings
 * and serializes its fields to JSON with Gson. The list properties turn the supported lists into
 * display strings, and the companion lookups find the index of a current size, fps range or focus
 * mode, returning 0 when nothing matches.
 */
package obdato.co.cameraview.dtos

import android.hardware.Camera
import android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK
import com.google.gson.Gson

class CameraFormat(var cameraIndex: Int) {
    var supportedPreviewSizes: List<Camera.Size>? = null             // Camera 1 API
    var supportedPreviewFormats: List<Int>? = null            // Camera 1 API
    var supportedFpsRanges: List<IntArray>? = null            // Camera 1 API
    var supportedFocusFormats: List<String>? = null           // Camera 1 API

    var supportedPictureSizes: List<Camera.Size>? = null

    var previewFormat = -1
    var previewFpsRange: IntArray  = intArrayOf(0,0)    // Camera 1 API
    var focusFormat = ""
    var device: String = ""

    var previewSize: Camera.Size? = null
    var pictureSize: Camera.Size? = null
    var videoSize: Camera.Size? = null
    /**
     * Set once from the constructor's cameraIndex: only CAMERA_FACING_BACK gives "back", and later
     * changes to cameraIndex leave it unchanged.
     */
    var cameraPosition: String = if (cameraIndex == CAMERA_FACING_BACK) "back"
                            else "front"

    /**
     * Has no backing field, so setting it does nothing and Gson's field-based output omits it; the
     * same holds for fpsRanges.
     */
    var previewSizes: List<String>?
        get() {
            return this.supportedPreviewSizes?.map { cameraSizeToString(it) }
        }
        set(value) {}

    var fpsRanges: List<String>?
        get() {
            return this.supportedFpsRanges?.map { fpsRangeToString(it) }
        }
        set(value) {}

    fun getCurrentPreviewSizeIndex(currentVideoSize: Camera.Size?) = getCurrentPreviewSizeIndex(this, currentVideoSize)

    fun getFpsRangeIndex(fpsRange: IntArray?) = getCurrentFpsRangeIndex(this, fpsRange)

    fun getFocusModeIndex(focusMode: String?) = getFocusIndex(this, focusMode)

    fun toJSON(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    companion object {

        fun cameraSizeToString(camSize: Camera.Size): String {
            return "${camSize.width} x ${camSize.height}"
        }

        fun fpsRangeToString(fpsRange: IntArray): String {
            // Integer division by 1000 truncates, so [7500, 30000] becomes "7 - 30".
            return (fpsRange[0] / 1000).toString() + " - " + (fpsRange[1] / 1000).toString()
        }

        /**
         * A null size, a null list or no match all give 0, the same index as a match on the first
         * entry.
         */
        fun getCurrentPreviewSizeIndex(cameraFormat: CameraFormat, currentVideoSize: Camera.Size?): Int {
            var i = 0
            cameraFormat.supportedPreviewSizes?.forEach {
                if (currentVideoSize != null && it.height == currentVideoSize.height && it.width == currentVideoSize.width)
                    return i
                else
                    i++
            }
            return 0
        }

        /**
         * Only the first two elements of each range are compared.
         */
        fun getCurrentFpsRangeIndex(cameraFormat: CameraFormat, fpsRange: IntArray?): Int {
            var i = 0
            cameraFormat.supportedFpsRanges?.forEach {
                val min = it[0]
                val max = it[1]
                if (fpsRange != null && min == fpsRange[0] && max == fpsRange[1])
                    return i
                else
                    i++
            }
            return 0
        }

        /**
         * A null focusMode never equals a list entry, so it yields 0.
         */
        fun getFocusIndex(cameraFormat: CameraFormat, focusMode: String?): Int {
            var i = 0
            cameraFormat.supportedFocusFormats?.forEach {
                if (it == focusMode)
                    return i
                else
                    i++
            }
            return 0
        }
    }
}
