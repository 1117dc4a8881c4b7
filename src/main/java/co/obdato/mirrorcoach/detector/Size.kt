/*
 * Immutable float pair used both as a 2D point and as a width/height.
 */
package co.obdato.mirrorcoach.detector

data class Size(
    val x: Float,
    val y: Float
) {
    companion object {
        fun zero(): Size = Size(0.0f, 0.0f)
    }
}
