/*
 * Orientation that decides which axis a line is dragged and hit-tested along.
 */
package co.obdato.mirrorcoach.detector

enum class DetectorLineType {
    vertical, horizontal
}
