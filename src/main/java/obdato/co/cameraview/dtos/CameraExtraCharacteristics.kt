/*
 * Bundles optional camera capability data and renders the fps ranges and focus formats as numbered
 * text listings, which toString joins.
 */
package obdato.co.cameraview.dtos

data class CameraExtraCharacteristics(
    val fpsRanges: List<IntArray>?,
    val focusFormats: List<String>? = null,
    val sensitivityRange: Pair<Int, Int>? = null,
    val sensorExposureTimes: Pair<Long, Long>? = null,
    val maxFrameDuration: Long? = null) {

    /**
     * Rebuilt from fpsRanges on every read, so a null list yields only the header; a range [15,
     * 30] at index 0 becomes "0 from: 15 to: 30".
     */
    var stringFpsRanges: String = ""
        get() {
            val sb = StringBuilder("FPS Ranges:\n")
            fpsRanges?.let {
                for ((i, range) in it.withIndex()) {
                    sb.append( "$i " +
                            "from: ${range[0]} to: ${range[1]}" +
                            "\n")
                }
            }
            return sb.toString()
        }

    var stringFocusFormats: String = ""
        get() {
            val sb = StringBuilder("Focus Formats:\n")
            focusFormats?.let {
                for ((i, focus) in it.withIndex()) {
                    sb.append("$i: $focus\n")
                }
            }

            return sb.toString()
        }


    override fun toString() = "$stringFpsRanges$stringFocusFormats"
}
