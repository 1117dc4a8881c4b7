/*
 * Selects how Engine treats each frame: a fixed delay or a recorded slow-motion replay.
 */
package co.obdato.mirrorcoach.engine

enum class EngineMode {
    delay, slowmotion
}
