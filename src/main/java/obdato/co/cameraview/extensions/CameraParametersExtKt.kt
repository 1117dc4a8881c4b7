/*
 * Converts legacy Camera.Parameters and android.util.Size values into the same FrameSize,
 * CameraSupportedSizes and CameraData types that the Camera2 path produces.
 */
@file:JvmName("CameraParametersExtKt")

package obdato.co.cameraview.extensions

import android.hardware.Camera
import android.util.Size

import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraExtraCharacteristics
import obdato.co.cameraview.dtos.CameraSupportedSizes
import obdato.co.cameraview.dtos.FrameSize

fun Size.toFrameSize() = FrameSize(width, height)

fun Camera.Size.toFrameSize() = FrameSize(width, height)


fun Camera.Parameters.toSupportedSizes(): CameraSupportedSizes {
    val pre = supportedPreviewSizes.map { it.toFrameSize() }
    // supportedVideoSizes is null when the camera has no separate video sizes, so the preview list
    // is used in its place.
    val vid = supportedVideoSizes?.map { it.toFrameSize() } ?: pre
    val pic = supportedPictureSizes.map { it.toFrameSize() }
    return CameraSupportedSizes(pre, vid, pic)
}


fun Camera.Parameters.toCameraData():CameraData{
    val sizes = this.toSupportedSizes()
    // Fps ranges and focus mode strings are passed on unchanged.
    val extraChar = CameraExtraCharacteristics(supportedPreviewFpsRange,supportedFocusModes)
    return CameraData(null,sizes, extraChar)
}
