package co.obdato.mirrorcoach.recorders

/** The error type that the camera listeners report, under the name EncoderListener uses. */
typealias Error = java.lang.Error
