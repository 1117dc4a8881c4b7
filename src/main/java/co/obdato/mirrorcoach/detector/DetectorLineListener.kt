/*
 * Callbacks a DetectorLine uses to request a redraw and to report that it was moved.
 */
package co.obdato.mirrorcoach.detector

interface DetectorLineListener {
    fun shouldRefresh()
    fun didMoveLine(line: DetectorLine)
}
