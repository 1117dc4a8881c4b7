package obdato.co.cameraview.utils

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Build
import android.util.Log
import android.util.Size

object CameraUtils {
    val TAG = "CameraUtils"

    val deviceName: String get() {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Returns the model alone when it already begins with the manufacturer, so the
        // manufacturer is not repeated.
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            manufacturer + "_" + model
        }
    }

    /**
     * Returns the supported output size that matches the width and height
     * provided, or else the one closest to them in area.  If no size is
     * closer than an empty one, or there are no sizes, a size of 0x0 is
     * returned.
     * @param width the ideal width
     * @param height the ideal height
     * @param streamConfigurationMap  map of supported sizes
     * @return the best fit Size available or 0x0 if none
     */
    fun closestSize(width:Int, height:Int, streamConfigurationMap: StreamConfigurationMap): Size {
        val availableSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java)

        return closestSizeHelper(width, height, availableSizes)
    }

    /**
     * Picks the size whose area is nearest width*height; an exact width and height match returns
     * at once. Ties keep the earlier size. For 800x600 (ideal 480000), 1024x768 (fit 306432) loses
     * to 640x480 (fit 172800).
     */
    fun closestSizeHelper(width: Int, height: Int, sizes: Array<Size>): Size {

        val ideal = width * height

        // Returned unchanged when sizes is empty or no size beats the starting minimum.
        var size = Size(0,0) // Sentinel value if list is empty
        // Starting at the ideal area means a size wins only if its area differs from ideal by less
        // than the ideal itself, which is the "closer than an empty size" rule.
        var min = ideal // the best "not found" value
        for (cap in sizes) {

            // Exact match is always ideal
            if (cap.width == width && cap.height == height) {
                return cap
            }

            val candidateArea = cap.width * cap.height

            var fit = Math.abs(candidateArea - ideal)
            if (fit < min) {
                // New best-so-far
                min = fit
                size = cap
            }
        }
        return size
    }


    /**
     * Only the full parameter dump at the end is logged; the supported-value reads before it do
     * not change any state.
     */
    fun getCurrentCameraInfo(camera: Camera?, camIndex:Int) {
        // antibanding
        camera?.parameters?.supportedAntibanding

        // EFFECTS
        camera?.parameters?.supportedColorEffects

        // FLASH MODES
        camera?.parameters?.supportedFlashModes

        // focus modes
        camera?.parameters?.supportedFocusModes

        //thumbnail sizes
        camera?.parameters?.supportedJpegThumbnailSizes

        //picture encoding sizes
        camera?.parameters?.supportedPictureFormats

        // picture sizes
        camera?.parameters?.supportedPictureSizes

        // preview encoding
        camera?.parameters?.supportedPreviewFormats

        // preview framerate
        camera?.parameters?.supportedPreviewFpsRange

        // scene modes
        camera?.parameters?.supportedSceneModes

        // supported video sizes
        camera?.parameters?.supportedVideoSizes

        // supported white balance modes
        camera?.parameters?.supportedWhiteBalance

        // supported preview sizes
        camera?.parameters?.supportedPreviewSizes

        Log.d(TAG, "${camera?.parameters?.toString()}" )

    }

    fun parseSupportedModes(mode: String, modes: MutableList<String>) {
        modes.forEach {
        }
    }

    fun setFocusMode(camera: Camera, focusMode:String?) {
        val params: Camera.Parameters = camera.parameters

        // The mode is applied only when the camera lists it as supported; otherwise the call does
        // nothing.
        if (params.supportedFocusModes.contains(focusMode)) {
            // A failing setParameters is logged as a warning and the camera keeps its previous
            // parameters.
            try {
                params.focusMode = focusMode
                camera.setParameters(params)
            }catch (e:Exception) {
                Log.w(TAG, e.localizedMessage)
            }
        }
    }

    fun setFpsRange(camera: Camera, range: IntArray?){
        val params: Camera.Parameters = camera.parameters
        // A null range leaves the camera unchanged; a non-null range needs at least two entries,
        // min then max.
        range?.let {
            try {
                params.setPreviewFpsRange(it[0], it[1])
                camera.parameters = params
            } catch (e:Exception) {
                Log.w(TAG, e.localizedMessage)
            }
        }
    }

    /**
     * Starts from the current preview size, so a supported size must fit strictly better to
     * replace it. An exact match returns at once from inside forEach.
     */
    fun getClosestPreviewSize(params: Camera.Parameters, width:Int, height:Int): Camera.Size {
        val ideal = width * height
        val supportedSizes = params.supportedPreviewSizes
        var size = params.previewSize // start with current size
        var min = Math.abs(params.previewSize.width * params.previewSize.height - ideal)  // the best "not found" value
        supportedSizes.forEach { cap ->
            if (cap.width == width && cap.height == height) {
                return cap
            }
            val candidateArea = cap.width * cap.height
            val fit = Math.abs(candidateArea - ideal)
            if (fit < min) {
                // New best-so-far
                min = fit
                size = cap
            }
        }
        return size
    }

    /**
     * Applies each strictly better size to params as it is found, leaving the nearest one set.
     * params is only changed here; the caller must apply it to the camera. Returns the supported
     * list, or null if reading or setting failed.
     */
    fun setDesiredPreviewSize(params: Camera.Parameters, width: Int, height: Int): MutableList<Camera.Size>? {
        return try {
            val ideal = width * height
            var supportedSizes = params.supportedPreviewSizes
            var min = Math.abs(params.previewSize.width * params.previewSize.height - ideal)  // the best "not found" value
            supportedSizes.forEach { cap ->
                val candidateArea = cap.width * cap.height
                val fit = Math.abs(candidateArea - ideal)
                if (fit < min) {
                    // New best-so-far
                    min = fit
                    params.setPreviewSize(cap.width, cap.height)
                }
            }
            supportedSizes
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Counts only threads in the RUNNABLE state, not every live thread.
     */
    val numberOfThreads: Int get() {
        var count = 0
        var threadArray = Thread.getAllStackTraces().keys
        threadArray.forEach { if (it.state == Thread.State.RUNNABLE) count ++ }
        return count
    }
}
