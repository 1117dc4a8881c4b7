/*
 * Turns a Camera2 StreamConfigurationMap's output sizes for preview textures, JPEG, YUV_420_888,
 * RAW_SENSOR, MediaRecorder and MediaCodec targets into FrameSize lists, and bundles the preview,
 * recorder and JPEG sizes into a CameraSupportedSizes.
 */
@file:JvmName("CameraCharacteristicsExtKt")

package obdato.co.cameraview.extensions

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodec
import android.media.MediaRecorder

import obdato.co.cameraview.dtos.CameraSupportedSizes
import obdato.co.cameraview.dtos.FrameSize

/**
 * Each helper passes on a null from getOutputSizes, which happens for an unsupported format or
 * class, rather than turning it into an empty list.
 */
fun StreamConfigurationMap.previewSizes(): List<FrameSize>? = getOutputSizes(SurfaceTexture::class.java)?.map { it.toFrameSize() }

fun StreamConfigurationMap.photoJPGSizes(): List<FrameSize>? = getOutputSizes(ImageFormat.JPEG)?.map { it.toFrameSize() }

fun StreamConfigurationMap.yuv420Sizes(): List<FrameSize>? = getOutputSizes(ImageFormat.YUV_420_888)?.map { it.toFrameSize() }

fun StreamConfigurationMap.photoRAWSizes(): List<FrameSize>? = getOutputSizes(ImageFormat.RAW_SENSOR)?.map { it.toFrameSize() }

fun StreamConfigurationMap.mediaRecorderSizes(): List<FrameSize>? = getOutputSizes(MediaRecorder::class.java)?.map { it.toFrameSize() }

fun StreamConfigurationMap.mediaCodecSizes(): List<FrameSize>? = getOutputSizes(MediaCodec::class.java)?.map { it.toFrameSize() }

/**
 * Raw ImageFormat codes that the map can output.
 */
fun StreamConfigurationMap.formats(): IntArray = outputFormats

fun StreamConfigurationMap.toCameraSupportedSizes(): CameraSupportedSizes {
    val pre = previewSizes()
    // Video sizes come from MediaRecorder outputs and photo sizes from JPEG outputs.
    val vid = mediaRecorderSizes()
    val yuv420 = yuv420Sizes()
    val mediaCodec = mediaCodecSizes()
    val photo = photoJPGSizes()
    val photoRaw = photoRAWSizes()
    return CameraSupportedSizes(pre, vid, photo)
}
