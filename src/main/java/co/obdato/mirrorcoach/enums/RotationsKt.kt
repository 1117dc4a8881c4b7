/*
 * Turns a degree value back into a Rotations constant; only exactly 0, 90, 180 or 270 match, so
 * 360f gives r0.
 */
@file:JvmName("RotationsKt")

package co.obdato.mirrorcoach.enums

fun Float.toRotation(): Rotations {
  return when (this) {
    0f -> Rotations.r0; 90f -> Rotations.r90; 180f -> Rotations.r180; 270f -> Rotations.r270
    else -> Rotations.r0
  }
}
