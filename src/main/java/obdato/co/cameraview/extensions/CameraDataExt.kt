/*
 * Builds a CameraData from Camera2 characteristics: fps ranges become lower-upper int pairs, focus
 * modes are mapped through FocusModesUtils, sensitivity and exposure ranges become Pairs, and the
 * stream configuration map supplies the size lists.
 */
package obdato.co.cameraview.extensions

import android.hardware.camera2.CameraCharacteristics

import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraExtraCharacteristics
import obdato.co.cameraview.utils.FocusModesUtils
import obdato.co.cameraview.utils.Logger

object CameraDataExt {
    fun getCameraData(characteristics: CameraCharacteristics):CameraData{
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val tmpCompatFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        // Null when the key is absent; for example, a range of 15 to 30 becomes intArrayOf(15,
        // 30).
        val compatFpsRanges = tmpCompatFpsRanges?.indices?.map { intArrayOf(tmpCompatFpsRanges[it].lower, tmpCompatFpsRanges[it].upper) }

        val tmpFocusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        val focusModes = tmpFocusModes?.indices?.map { FocusModesUtils.focusFromInt(tmpFocusModes[it]) }
        // Logs every key and its value under the CameraWrapper2 tag.
        characteristics.keys.forEach { Logger.log("CameraWrapper2",it.toString()) ; Logger.log("CameraWrapper2",characteristics.get(it).toString()) }
        val sensivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val exposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        // Exposure bounds are Longs in nanoseconds, while sensitivity bounds are Ints.
        val exposureRangeTmp = exposureRange?.let { Pair(it.lower,it.upper) }
        val sensivityRangeTmp = sensivityRange?.let { Pair(it.lower,it.upper) }

        val extraChar = CameraExtraCharacteristics(compatFpsRanges,focusModes,sensivityRangeTmp,exposureRangeTmp)
        val sizes = map.toCameraSupportedSizes()
        // Unlike Parameters.toCameraData, this passes an explicit 2 as the final CameraData
        // argument.
        return CameraData(null,sizes, extraChar, 2)
    }
}
