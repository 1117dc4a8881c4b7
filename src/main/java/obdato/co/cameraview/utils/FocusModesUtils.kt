/*
 * Converts focus mode names to integer codes and back; both directions fall back to "off" or 0 for
 * null or unknown input.
 */
package obdato.co.cameraview.utils

object FocusModesUtils {

    fun focusFromString(stringFocus:String?): Int {
        if (stringFocus == null) return 0
        // Matching ignores case, so "Macro" gives 2, and focusFromInt(2) returns the lowercase
        // "macro".
        return when (stringFocus.toLowerCase()) {
            "off" -> 0
            "auto" -> 1
            "continuous video" -> 3
            "continuous picture" -> 4
            "digital focus" -> 5
            "macro" -> 2
            else -> 0
        }
    }

    fun focusFromInt(intfocus:Int?): String {
        if (intfocus == null) return "off"
        return when (intfocus) {
            0->"off"
            1->"auto"
            3->"continuous video"
            4->"continuous picture"
            5->"digital focus"
            2->"macro"
            else -> "off"
        }
    }

}
