/*
 * Plays alert tones for a progress value through a ToneGenerator on the alarm stream, at the
 * volume read from SharedPrefsRepo. start and replay clear the once-only flags and play an opening
 * tone. After that, each percent assignment beeps at most once per band from 70 to 100. shouldPLay
 * silences all playback.
 */
package co.obdato.mirrorcoach.sounds

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

import co.obdato.mirrorcoach.repos.SharedPrefsRepo

@Suppress("PrivatePropertyName")
class SoundPlayer {
    var shouldPLay: Boolean = true
    private var handler: Handler = Handler(Looper.getMainLooper())
    private var BEEP_LOW = 0
    private var BEEP_MID = 1
    private var BEEP_HI = 2

    /**
     * Mark bands already beeped: played3 for 70–80, played2 for 81–90, played1 for 91–100.
     */
    private var played1: Boolean = false
    private var played2: Boolean = false
    private var played3: Boolean = false


    var toneG: ToneGenerator? = null

    /**
     * A failed construction leaves toneG null, and playSound retries it.
     */
    init {
        try {
            Log.d("DUPA", "ToneGenerator: ${SharedPrefsRepo.slowMotionVolume}")
            toneG = ToneGenerator(AudioManager.STREAM_ALARM, SharedPrefsRepo.slowMotionVolume)
        } catch ( e: RuntimeException ) { }

    }

    fun start() {
        reset()
        playSound(BEEP_HI)
    }

    fun replay() {
        reset()
        playSound(BEEP_LOW)
    }

    var percent: Int = 0
        get() = field
        set(percent: Int) {
            onPercent(percent)
        }

    private fun onPercent(percent: Int) {
        // The bands are checked in order, so 80 counts in the first band. For example, 85 beeps
        // once, and a second 85 stays silent.
        if (70 <= percent && percent < 81) {
            if (!played3) {
                played3 = true
                playSound(BEEP_MID)
            }
        } else if (80 <= percent && percent < 91) {
            if (!played2) {
                played2 = true
                playSound(BEEP_MID)
            }
        } else if (90 <= percent && percent < 101) {
            if (!played1) {
                played1 = true
                playSound(BEEP_MID)
            }
        }
    }


    private fun playSound(sound: Int) {
        if (shouldPLay) {
            if (toneG == null) {
                try {
                    Log.d("DUPA", "Play: ${SharedPrefsRepo.slowMotionVolume}")
                    toneG = ToneGenerator(AudioManager.STREAM_ALARM, SharedPrefsRepo.slowMotionVolume)
                } catch ( e: RuntimeException ) { }
            }
            Log.d("SoundPlayer", "play sound: $sound")
            // The low and high tones last 200 ms and the mid tone 150 ms.
            var tDuration: Long = 200
            val toneType = if (sound == BEEP_LOW) {
                ToneGenerator.TONE_SUP_ERROR
            } else if (sound == BEEP_MID) {
                tDuration = 150
                ToneGenerator.TONE_PROP_ACK
            } else if (sound == BEEP_HI) {
                ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
            } else {
                ToneGenerator.TONE_DTMF_0
            }
            if (toneG != null) {
                toneG?.startTone(toneType, tDuration.toInt())
            }
        }
    }

    private fun reset() {
        played1 = false
        played2 = false
        played3 = false
    }
}
