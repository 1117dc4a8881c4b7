/*
 * Shows a dialog whose seek bar edits the stored slow-motion volume and rebuilds the sound
 * player's tone generator to match it. The companion's show builds one transaction that removes
 * any fragment tagged "dialog", puts the change on the back stack and passes in the SoundPlayer
 * before showing. Each progress change is written to SharedPrefsRepo at once, but the tone
 * generator is only replaced when the drag ends.
 */
package co.obdato.mirrorcoach.ui.mainscene

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import obdato.co.mirrorcoach.R

import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.sounds.SoundPlayer

class DialogVolume : DialogFragment() {

    /**
     * Assigned only by show; while it is null, the safe calls in onStopTrackingTouch do nothing
     * and only the preference changes.
     */
    var soundPlayer: SoundPlayer? = null

    companion object {

        const val TAG = "DialogVolume"

        @JvmStatic
        fun show(activity: AppCompatActivity, soundPlayer: SoundPlayer) {
            val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
            // Looking up the shared "dialog" tag means a dialog already showing is removed in the
            // same transaction, so two are never stacked.
            val prev: Fragment? = activity.supportFragmentManager.findFragmentByTag("dialog")
            if (prev != null) {
                ft.remove(prev)
            }
            // Popping this entry reverses the whole transaction, so Back dismisses the new dialog
            // and restores any removed one.
            ft.addToBackStack(null)

            // Create and show the dialog.
            val newFragment = DialogVolume()
            newFragment.soundPlayer = soundPlayer
            newFragment.show(ft, "dialog")

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_volume, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val volumeSeekBar = view.findViewById<SeekBar>(R.id.seekBar2)
        // Set before the listener is attached, so loading the stored value does not write it
        // straight back.
        volumeSeekBar.progress = SharedPrefsRepo.slowMotionVolume
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so programmatic changes are saved as well.
                SharedPrefsRepo.slowMotionVolume = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The tone generator is rebuilt only when the drag ends, so it uses the final
                // saved value as its volume. The one it replaces is released.
                soundPlayer?.toneG?.release()
                // The progress value is passed straight in as the ToneGenerator volume, on the
                // alarm stream.
                soundPlayer?.toneG = ToneGenerator(AudioManager.STREAM_ALARM, SharedPrefsRepo.slowMotionVolume)
            }
        })

    }
}
