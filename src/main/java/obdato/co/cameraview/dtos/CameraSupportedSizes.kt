/*
 * Groups a camera's preview, video and photo size lists and renders them as one readable text
 * block.
 */
package obdato.co.cameraview.dtos

data class CameraSupportedSizes(val previewSizes: List<FrameSize>?, val videoSizes: List<FrameSize>?, val photoSizes: List<FrameSize>?) {
    /**
     * The backing value is never read; each get rebuilds the text from the list, one "i width: w
     * height: h" line per size, or only the header when the list is null.
     */
    var stringPreviewSizes: String = ""
        get() {
            val sb = StringBuilder("Preview Sizes:\n")
            previewSizes?.forEachIndexed { i, e -> sb.append("$i width: ${e.width} height: ${e.height}\n") }
            return sb.toString()
        }

    var stringVideoSizes: String = ""
        get() {
            val sb = StringBuilder("Video Sizes:\n")
            videoSizes?.forEachIndexed { i, e -> sb.append("$i width: ${e.width} height: ${e.height}\n") }
            return sb.toString()
        }

    var stringPhotoSizes: String = ""
        get() {
            val sb = StringBuilder("Photo Sizes:\n")
            photoSizes?.forEachIndexed { i, e -> sb.append("$i width: ${e.width} height: ${e.height}\n") }
            return sb.toString()
        }

    override fun toString(): String {
        return "$stringPreviewSizes$stringVideoSizes$stringPhotoSizes"
    }
}
