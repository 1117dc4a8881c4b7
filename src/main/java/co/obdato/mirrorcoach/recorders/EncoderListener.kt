package co.obdato.mirrorcoach.recorders

interface EncoderListener {
  /**
   * Both causes default to null, so a listener may get only a description.
   */
  fun onError(
    description: String,
    error: co.obdato.mirrorcoach.recorders.Error? = null,
    exception: Exception? = null,
  )
}
