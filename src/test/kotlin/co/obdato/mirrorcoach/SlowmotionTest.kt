/*
 * Robolectric tests of slow-motion recording and replay, the paywall reached through the
 * slow-motion counter, the volume dialog, SoundPlayer's beeps and CountdownView's ranges. The
 * first test feeds frames through AppHost.show while advancing the clock. It checks the countdown,
 * the progress ring and the tones played, which tones() reads from Robolectric's ToneGenerator
 * shadow. The other tests build SoundPlayer or CountdownView alone and set percentages directly.
 */
package co.obdato.mirrorcoach

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.obdato.mirrorcoach.engine.EngineMode
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.sounds.SoundPlayer
import co.obdato.mirrorcoach.ui.CirularProgressText
import co.obdato.mirrorcoach.ui.widgets.CountdownView
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** Slow motion and the beep volume. */
@RunWith(RobolectricTestRunner::class)
class SlowmotionTest {
    /**
     * The type of each tone played so far, in play order.
     */
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    @Test
    fun slowmotionRecordsReplaysAndBeeps() {
        val (activity, camera) = AppHost.startBitmapPath()
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        activity.findViewById<View>(R.id.controlsSlomoBtn).performClick()
        assertEquals("SLOW", activity.findViewById<Button>(R.id.controlsSlomoBtn).text.toString())
        assertEquals(EngineMode.slowmotion, activity.engine.mode)
        // Entering slow motion puts the slider at 42 and the counter at 8; slider 0 then gives
        // engine slowmotion 0.
        assertEquals(42, seekBar.progress)
        assertEquals(8, activity.viewModel.slowmotionCounter)
        seekBar.progress = 0
        assertEquals(0, activity.engine.getSlowmotion())

        // The first shown frame starts the recording: the countdown and ring appear and the first
        // tone sounds.
        AppHost.show(activity, camera, 60)
        val countdown = activity.findViewById<CountdownView>(R.id.countdownView)
        val ring = activity.findViewById<CirularProgressText>(R.id.circularProgressWithText)
        assertEquals(View.VISIBLE, countdown.visibility)
        assertEquals(View.VISIBLE, ring.visibility)
        assertEquals(listOf(93), tones())
        // 23 steps of 100 ms show values 66 to 198 in steps of 6; at step 19, value 174, the
        // countdown reads 2.
        for (i in 1..23) {
            AppHost.idleFor(100)
            AppHost.show(activity, camera, 60 + 6 * i)
            if (i == 19) {
                val digit = countdown.getChildAt(0) as TextView
                assertEquals("2", digit.text.toString())
                // The digits keep the countdown colour through a layout pass.
                countdown.layout(0, 0, 200, 100)
                assertEquals(Color.RED, digit.currentTextColor)
            }
        }
        // The slowest replay holds each frame eight recording intervals.
        seekBar.progress = 100
        AppHost.idleFor(300)
        // Start, three countdown beeps, then the replay beep.
        assertEquals(listOf(93, 25, 25, 25, 21), tones())
        // Replay starts from the first recorded frame, not the live one.
        assertEquals(58, AppHost.show(activity, camera, 250))
        // The ring restarts near zero for the replay.
        assertTrue(ring.percent in 0..10)

        activity.findViewById<View>(R.id.controlsSlomoBtn).performClick()
        assertEquals("NOR", activity.findViewById<Button>(R.id.controlsSlomoBtn).text.toString())
    }

    @Test
    fun slowmotionCounterLeadsToThePaywall() {
        val activity = AppHost.launch().get()
        activity.viewModel.slowmotionCounter = 8
        // The counter starts at 8: eight replay ends start nothing, while the ninth opens
        // PaywallActivity and leaves the engine in delay mode.
        repeat(8) { activity.viewModel.engineListener.onSlowmotionReplayEnd() }
        AppHost.idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.viewModel.engineListener.onSlowmotionReplayEnd()
        AppHost.idle()
        assertEquals(PaywallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(EngineMode.delay, activity.engine.mode)
    }

    @Test
    fun volumeDialogSavesAndUsesTheVolume() {
        val activity = AppHost.launch().get()
        val player = activity.viewModel.soundPLayer
        val before = player.toneG
        activity.findViewById<View>(R.id.volumeButton).performClick()
        AppHost.idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        val seekBar = dialog.requireView().findViewById<SeekBar>(R.id.seekBar2)
        // The slider starts at 100; a move stores 35 at once, and releasing it makes the player
        // replace its ToneGenerator, which assertNotSame checks by identity.
        assertEquals(100, seekBar.progress)
        seekBar.progress = 35
        assertEquals(35, SharedPrefsRepo.slowMotionVolume)
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertNotSame(before, player.toneG)
    }

    @Test
    fun beepsSoundOncePerWindowUntilReset() {
        val player = SoundPlayer()
        player.start()
        // Percent 10 adds no tone, and 70 to 101 add only three countdown tones; replay() followed
        // by 91 adds 21 and 25, and with shouldPLay false start() adds none.
        for (percent in listOf(10, 70, 75, 80, 85, 90, 95, 100, 101)) player.percent = percent
        assertEquals(listOf(93, 25, 25, 25), tones())
        player.replay()
        player.percent = 91
        assertEquals(listOf(93, 25, 25, 25, 21, 25), tones())
        player.shouldPLay = false
        player.start()
        assertEquals(6, tones().size)
    }

    @Test
    fun countdownShowsItsRanges() {
        val countdown = CountdownView(AppHost.app, null)
        val text = countdown.getChildAt(0) as TextView
        // While recording, 35 shows GO; otherwise the digit is hidden up to 70 and again at 50, 71
        // and 80 show 3, 85 and 90 show 2, and 95 shows 1.
        countdown.recording = true
        countdown.setPercent(35)
        assertEquals("GO", text.text.toString())
        countdown.recording = false
        countdown.setPercent(20)
        assertEquals(View.GONE, text.visibility)
        countdown.setPercent(70)
        assertEquals(View.GONE, text.visibility)
        for ((percent, shown) in listOf(71 to "3", 80 to "3", 85 to "2", 90 to "2", 95 to "1")) {
            countdown.setPercent(percent)
            assertEquals(shown, text.text.toString())
        }
        countdown.setPercent(50)
        assertEquals(View.GONE, text.visibility)
    }
}
