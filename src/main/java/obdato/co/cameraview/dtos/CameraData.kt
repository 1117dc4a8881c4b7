/*
 * Holds one camera's preview size, supported sizes, extra characteristics and api number, plus a
 * direction that starts undefined.
 */
package obdato.co.cameraview.dtos

data class CameraData(
    var previewSize: FrameSize?,
    var cameraSupportedSizes: CameraSupportedSizes?,
    var cameraExtraCharacteristics: CameraExtraCharacteristics?,
    var api: Int = 0
) {
    var direction = CameraDirection.undefined
}
