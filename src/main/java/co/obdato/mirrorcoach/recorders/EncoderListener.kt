/*
 * Callback through which an encoder reports a failure, with optional Error or Exception detail.
 */
package co.obdato.mirrorcoach.recorders

interface EncoderListener {
  fun onError(
    description: String,
    error: Error? = null,
    exception: Exception? = null,
  )
}
