/*
 * Overlay on the mirror view that inflates its own layout, forwards taps on the touch-to-set-delay
 * and paywall buttons to `listener`, and shows the current delay and slow-motion progress. Callers
 * drive it through `delaySet`, `settingDelay` and the `slowmotion*` methods, and each of these
 * wraps its view changes in `post`, so the changes run on the UI thread whatever thread calls
 * them. `reinit` reads the touch-button and countdown preferences, and `slowmotionStartRecording`
 * later uses the countdown flag that `reinit` cached. An orientation listener, enabled at
 * construction and disabled on detach, animates the overlay's views to the device angle.
 */
package co.obdato.mirrorcoach.ui.mainscene

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import obdato.co.mirrorcoach.R

import co.obdato.mirrorcoach.application.OrientationChangeListener
import co.obdato.mirrorcoach.application.VideoDelay
import co.obdato.mirrorcoach.repos.SharedPrefsRepo

import kotlinx.android.synthetic.main.delay_and_slowmotion_ctrls.view.*

class DelayAndSlowmotionControls(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    // Host callbacks, both invoked only from the button click handlers set up in `initBtns`.
    interface DelayAndSlowmotionListener {
        fun onTouchBtnClick()
        fun onPaywall()
    }

    // Null until the host assigns it, and clicks before then do nothing.
    var listener: DelayAndSlowmotionListener? = null

    private val TAG = "DelayAndSlowmotionCtrl"

    // Enabled in `init` and disabled in `onDetachedFromWindow`, so rotation updates stop once the
    // view leaves its window.
    private val orientationListener: OrientationChangeListener

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.delay_and_slowmotion_ctrls, this, true)
        initBtns()
        orientationListener = OrientationChangeListener(rootView.context, this::handleOrientations)
        orientationListener.enable()
    }

    // Cached from `SharedPrefsRepo.countDown` by `reinit`; when false, the countdown view stays
    // hidden during slow-motion recording.
    private var countdownActive = true

    private fun handleOrientations(newAngle: Float, newOrientation: Int) =
        listOf<View>(
            touchToSetDelayBtn,
            delayTimeBtn,
            paywallButton,
            countdownView,
            circularProgressWithText
        ).let {
            // Every view animates from the touch button's current rotation. Example: old 350 and
            // new 10 differ by 340, so the start becomes -10 and the views turn 20 degrees instead
            // of 340.
            var oldAngle = touchToSetDelayBtn.rotation
            // Avoid spinning the long way round when crossing the 0/360 boundary
            if (Math.abs(oldAngle - newAngle) > 180) {
                // The start angle is shifted by a full turn, and every view is set to it at once,
                // so that all animations begin from the same value.
                oldAngle = if (oldAngle > newAngle) oldAngle - 360f else oldAngle + 360f
                it.forEach {
                    it.rotation = oldAngle
                }
            }
            it.forEach {
                ObjectAnimator.ofFloat(it, "rotation", oldAngle, newAngle).apply {
                    duration = 300
                }.start()
            }
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        orientationListener.disable()
        Log.d(TAG, "onDetachedFromWindow")
    }

    private fun initBtns() {
        // The paywall button is shown only when the premium check reports false.
        VideoDelay.instance.isPremium {
            if (!it) {
                paywallButton.visibility = View.VISIBLE
            } else {
                paywallButton.visibility = View.GONE
            }
        }

        // `SRC_IN` tints the button's image solid white.
        paywallButton.setColorFilter(
            ContextCompat.getColor(context, R.color.white),
            PorterDuff.Mode.SRC_IN
        )

        touchToSetDelayBtn.setOnClickListener { listener?.onTouchBtnClick() }

        paywallButton.setOnClickListener { listener?.onPaywall() }
    }

    fun reinit() {
        // Uses `GONE` rather than `INVISIBLE`, so the hidden button also gives up its layout
        // space.
        touchToSetDelayBtn.visibility = if (SharedPrefsRepo.touchScreenDelay) {
            VISIBLE
        } else {
            GONE
        }
        countdownActive = SharedPrefsRepo.countDown
    }

    // Shows a confirmed delay: clears the prompt text and background and writes the seconds to one
    // decimal, e.g. 3.0 gives "3.0s"; the decimal separator follows the default locale.
    fun delaySet(time: Double) {
        post {
            touchToSetDelayBtn.text = ""
            delayTimeBtn.text = "%1$.1fs".format(time)
            touchToSetDelayBtn.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.clear
                )
            )
        }
    }

    fun settingDelay(time: Double) {
        // The string resource is resolved on the calling thread before posting; only the view
        // updates are deferred.
        val set_delay = resources.getString(R.string.setting_delay_formated, time)
        post {
            touchToSetDelayBtn.text = set_delay
            delayTimeBtn.text = "%1$.1fs".format(time)
        }
    }

    fun reset() {
        post {
            circularProgressWithText.visibility = GONE
            countdownView.visibility = GONE
        }
    }

    fun slowmotionReplay(percent: Int) {
        post {
            circularProgressWithText.percent = percent
            countdownView.setPercent(percent)
        }
    }

    fun slowmotionRecording(percent: Int) {
        post {
            circularProgressWithText.percent = percent
            countdownView.setPercent(percent)
        }
    }

    fun slowmotionStartRecording() {
        post {
            circularProgressWithText.visibility = VISIBLE
            // Whether the countdown shows depends on the flag from the most recent `reinit` call.
            countdownView.visibility = if (!countdownActive) GONE else VISIBLE
            countdownView.recording = true
            circularProgressWithText.color = Color.RED
        }
    }

    fun slowmotionStopRecording() {
        post {
            countdownView.recording = false
            circularProgressWithText.color = (
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
        }
    }
}
