/*
 * Contract for deciding whether a camera frame shows change at a given sensitivity.
 */
package co.obdato.mirrorcoach.detector

interface DetectorInt {
    fun detect(frame:ByteArray, sensitivity: Int): Boolean
}
