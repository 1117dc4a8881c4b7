/*
 * Names each control that the controls panel reports to its listener.
 */
package co.obdato.mirrorcoach.ui.mainscene

enum class Controls {
    camera,
    delay,
    reset,
    slowmotion,
    rotation,
    settings,
    record,
    stream,
    grid,
    volume
}
