package co.obdato.mirrorcoach.ui.settingsscene

import android.preference.Preference
import android.preference.PreferenceCategory

/**
 * Removes [preference] from [category] when invoked with `true`,
 * e.g. once the upgrade to pro is known to be done.
 */
internal class RemovePreferenceOnUpgrade(
  private val category: PreferenceCategory?,
  private val preference: Preference?,
) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    if (value) {
      if (category != null) {
        // A null category makes the call a no-op; a false value never removes, so repeated false
        // calls leave the preference in place.
        category.removePreference(preference)
      }
    }
  }
}
