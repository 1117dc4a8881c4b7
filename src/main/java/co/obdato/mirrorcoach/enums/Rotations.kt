/*
 * Four quarter-turn rotations, each convertible to its angle in degrees.
 */
package co.obdato.mirrorcoach.enums

enum class Rotations {
  r0, r90, r180, r270;

  fun toFloat(): Float {
    return when (this) {
      r0 -> 0f; r90 -> 90f; r180 -> 180f; r270 -> 270f
    }
  }
}
