/*
 * Shows SettingsFragment as the whole screen using the framework fragment manager, and
 * startSettings opens it from any activity.
 */
package co.obdato.mirrorcoach.ui.settingsscene

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replacing android.R.id.content fills the window with the fragment, so no layout file is
        // inflated.
        fragmentManager
                .beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
    }

    companion object {

        fun startSettings(activity: Activity) {
            val intent = Intent(activity, SettingsActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
