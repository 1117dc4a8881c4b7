/*
 * Shows a small button that, when tapped, expands into a seek bar over a semi-transparent
 * background, then collapses back by itself after a pause. Every progress change goes to
 * `listener` and restarts a 3000 ms countdown, so the bar stays open while it is being used. When
 * the countdown finishes, the bar hides, the button returns and the background is cleared. An
 * orientation listener runs from construction until the view is detached and turns the button to
 * face the device angle with a 300 ms animation.
 */
package co.obdato.mirrorcoach.ui.mainscene

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import obdato.co.mirrorcoach.R
import co.obdato.mirrorcoach.application.OrientationChangeListener
import kotlinx.android.synthetic.main.view_slider.view.*

class SliderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    // Told of every progress change, including ones made through setProgress, because `fromUser`
    // is never checked.
    var listener: SliderViewListener? = null

    // How long, in milliseconds, the expanded bar stays open after the last tap or progress
    // change.
    private val autoHideTime: Long = 3000

    private var progress: Int = 0
    // At most one countdown is live; restartAutoHide and onPause cancel the old timer before
    // replacing or clearing it.
    private var autoHideTimer: CountDownTimer? = null

    private val orientationChangeListener: OrientationChangeListener

    init {
        LayoutInflater.from(context).inflate(R.layout.view_slider, this, true)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                listener?.onProgressChanged(progress)
                // Each change starts a fresh full 3000 ms wait, so dragging keeps the bar open.
                restartAutoHide()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        sliderBtn.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)

        // The timer starts on expand, so the bar collapses again even if the user never touches
        // it.
        sliderBtn.setOnClickListener {
            restartAutoHide()
            seekBar.visibility = View.VISIBLE
            sliderBtn.visibility = View.GONE
            setBackgroundColor(ContextCompat.getColor(context, R.color.semiTransparent))
        }

        // Starts collapsed, with only the button showing.
        seekBar.visibility = View.GONE
        sliderBtn.visibility = View.VISIBLE

        // The listener is enabled here and disabled again in onDetachedFromWindow.
        orientationChangeListener = OrientationChangeListener(rootView.context, { degrees, orientation ->
            handleOrientations(degrees, orientation)
        })
        orientationChangeListener.enable()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        orientationChangeListener.disable()
    }

    fun getProgress(): Int {
        return 0
    }

    // The seek bar reports a changed value through onProgressChanged, which notifies the listener
    // and also starts the auto-hide timer.
    fun setProgress(value: Int) {
        this.progress = value
        seekBar.progress = value
    }

    // Collapses at once and drops the pending timer so its onFinish cannot run after the pause.
    fun onPause() {
        autoHideTimer?.cancel()
        autoHideTimer = null
        seekBar.visibility = View.GONE
        sliderBtn.visibility = View.VISIBLE
    }

    // Animates from the button's present rotation, not from `lastOrientation`, so a new angle
    // always starts where the button currently is.
    private fun handleOrientations(orientation: Float, lastOrientation: Int) {
        var currentRotation = sliderBtn.rotation

        // Shift the start angle by a full turn so the animation does not spin the long way round
        if (Math.abs(currentRotation - orientation) > 180f) {
            // Example: rotation 350 toward 0 differs by more than 180, so the start becomes -10 and
            // the turn is 10 degrees instead of 350.
            currentRotation = if (currentRotation > orientation) currentRotation - 360f else currentRotation + 360f
            sliderBtn.rotation = currentRotation
        }
        val animator = ObjectAnimator.ofFloat(sliderBtn, "rotation", currentRotation, orientation)

        animator.duration = 300
        animator.start()
    }

    private fun restartAutoHide() {
        autoHideTimer?.cancel()
        autoHideTimer = null
        // Ticks every 100 ms but does nothing on a tick; only onFinish matters.
        val timer = object : CountDownTimer(autoHideTime, 100) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // Returns the view to its collapsed look.
            override fun onFinish() {
                seekBar.visibility = View.GONE
                sliderBtn.visibility = View.VISIBLE
                setBackgroundColor(ContextCompat.getColor(context, R.color.clear))
            }
        }
        autoHideTimer = timer
        timer.start()
    }

    // Receives the seek bar's raw progress value.
    interface SliderViewListener {
        fun onProgressChanged(progress: Int)
    }
}
