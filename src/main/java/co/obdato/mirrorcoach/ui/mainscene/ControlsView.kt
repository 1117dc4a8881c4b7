/*
 * Builds a vertical control panel inflated from view_controls. Button clicks are forwarded to a
 * ControlsViewListener as Controls values, and a menu button expands the button set, which can
 * collapse again after a timeout. An orientation listener started in init rotates every button
 * toward the device angle and is disabled when the view detaches. Callers push state in through
 * screenRotation, engineMode, setDirection and the streaming and recording methods, which update
 * button labels, icons and visibility. Several of these go through handler, so they do nothing
 * while the view is not attached.
 */
package co.obdato.mirrorcoach.ui.mainscene

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.mirrorcoach.R

import co.obdato.mirrorcoach.application.OrientationChangeListener
import co.obdato.mirrorcoach.engine.EngineMode
import co.obdato.mirrorcoach.enums.Rotations
import co.obdato.mirrorcoach.repos.SharedPrefsRepo

import kotlin.math.abs

class ControlsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val TAG = "ControlsView"

    private var autoHideTimer: CountDownTimer? = null

    /**
     * When false, restartAutoHide returns without starting a timer.
     */
    var autoHideMenu = false

    var screenRotation: Rotations = Rotations.r0
        set(value) {
            val toSet = when (value) {
                Rotations.r0 -> context.getString(R.string.rot0)
                Rotations.r90 -> context.getString(R.string.rot90)
                Rotations.r180 -> context.getString(R.string.rot180)
                Rotations.r270 -> context.getString(R.string.rot270)
            }
            // The label is written only while the view has a handler, that is, while it is
            // attached. The field is stored either way, so a value set earlier is not shown until
            // it is set again.
            handler?.let { findViewById<Button>(R.id.controlsRotationBtn).text = toSet }
            field = value
        }

    var engineMode: EngineMode = EngineMode.delay
        set(value) {
            // Only delay and slowmotion change the label; any other mode leaves the previous text
            // in place.
            when (value) {
                EngineMode.delay -> findViewById<Button>(R.id.controlsSlomoBtn).text =
                    context.getString(R.string.nor)
                EngineMode.slowmotion -> findViewById<Button>(R.id.controlsSlomoBtn).text =
                    context.getString(R.string.slow)
                else -> {
                }
            }
            field = value
        }

    // last direction set; restored on the camera button when streaming stops
    private var _direction = CameraDirection.undefined

    private var direction = CameraDirection.undefined

    private var isStreaming = false

    private var orientationListener: OrientationChangeListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_controls, this, true)
        orientation = VERTICAL

        // Tinting and binding must come after inflation, since both look the buttons up with
        // findViewById.
        initButtons()
        bindButtons()
        // The listener starts here and is disabled again in onDetachedFromWindow.
        this.rootView.context.apply {
            orientationListener = OrientationChangeListener(this) { angle, deviceOrientation ->
                handleOrientations(
                    angle,
                    deviceOrientation
                )
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.semiTransparent))
            orientationListener?.enable()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        orientationListener?.disable()
    }

    /**
     * Remembers the direction so that stopStreaming can restore it, then updates the camera icon.
     */
    fun setDirection(value: CameraDirection) {
        _direction = value
        setCameraDirection(value)
    }

    fun getDirection(): CameraDirection {
        return _direction
    }

    /**
     * Posted to the UI thread. It hides the record button and replaces the direction icon with the
     * generic camera icon while streaming, and it does nothing if the view is not attached.
     */
    fun startStreaming() {
        handler?.post {
            isStreaming = true
            findViewById<Button>(R.id.controlsRecBtn).visibility = View.GONE
            findViewById<ImageButton>(R.id.controlsCameraBtn).apply {
                setImageResource(R.drawable.ic_photo_camera)
            }
        }
    }

    fun stopStreaming() {
        handler?.post {
            isStreaming = false
            findViewById<Button>(R.id.controlsRecBtn).visibility = View.VISIBLE
            // Restores the icon from the last direction passed to setDirection.
            setCameraDirection(_direction)
        }
    }

    /**
     * Collapses the panel at once and cancels any pending auto-hide, leaving only the menu button
     * visible.
     */
    fun onPause() {
        autoHideTimer?.cancel()
        autoHideTimer = null
        findViewById<ImageButton>(R.id.controlsMenu).visibility = View.VISIBLE
        buttonsVisibility(View.GONE)
    }

    private fun handleOrientations(toDeg: Float, orientation: Int) {
        val buttonsToRotate = listOf(
            findViewById<ImageButton>(R.id.controlsMenu),
            findViewById<ImageButton>(R.id.controlsCameraBtn),
            findViewById<ImageButton>(R.id.controlsDelayBtn),
            findViewById<ImageButton>(R.id.controlsResetBtn),
            findViewById<Button>(R.id.controlsSlomoBtn),
            findViewById<Button>(R.id.controlsRotationBtn),
            findViewById<ImageButton>(R.id.controlsSettingsBtn),
            findViewById<Button>(R.id.controlsRecBtn),
            findViewById<ImageButton>(R.id.controlsGrid),
            findViewById<ImageButton>(R.id.controlsStream),
            findViewById<Button>(R.id.controlsRecBtn),
            findViewById<ImageButton>(R.id.volumeButton)
        )

        // The menu button's current rotation stands for all the buttons, since every one is
        // animated to the same angle.
        val currentDeg = findViewById<ImageButton>(R.id.controlsMenu).rotation

        var from = currentDeg
        // avoid spinning the long way round when crossing 0/360
        if (abs(currentDeg - toDeg) > 180f) {
            // Example: current 350 and target 0 differ by 350, so animation starts from -10 and
            // turns 10 degrees rather than 350.
            from = if (currentDeg > toDeg) currentDeg - 360 else currentDeg + 360

            // Jumping every button to the equivalent angle first looks the same on screen, and it
            // lets the animation below take the short path.
            buttonsToRotate.forEach {
                it.rotation = from
            }
        }

        buttonsToRotate.forEach {
            // Each button gets its own 300 ms animator, running from the shared start angle to the
            // target.
            ObjectAnimator.ofFloat(it, "rotation", from, toDeg).apply {
                duration = 300
                start()
            }
        }
    }


    private fun initButtons() {
        val accentColor = ContextCompat.getColor(context, R.color.white)

        listOf<ImageButton>(
            findViewById(R.id.controlsCameraBtn),
            findViewById(R.id.controlsDelayBtn),
            findViewById(R.id.controlsResetBtn),
            findViewById(R.id.controlsSettingsBtn),
            findViewById(R.id.controlsMenu),
            findViewById(R.id.controlsStream),
            findViewById(R.id.controlsGrid),
            findViewById(R.id.volumeButton)
        ).forEach {
            // SRC_IN replaces each icon's colors with white while keeping its shape.
            it.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
        }

        // The grid button is hidden whenever compressed frames are enabled in the shared
        // preferences.
        if (SharedPrefsRepo.compressedFrames) {
            findViewById<ImageButton>(R.id.controlsGrid).visibility = View.GONE
        }
    }

    /**
     * Each click is forwarded as a Controls value. With no listener set, clicks are ignored.
     */
    private fun bindButtons() {
        findViewById<ImageButton>(R.id.controlsCameraBtn).setOnClickListener {
            listener?.onControl(Controls.camera)
        }
        findViewById<ImageButton>(R.id.controlsDelayBtn).setOnClickListener {
            listener?.onControl(Controls.delay)
        }
        findViewById<ImageButton>(R.id.controlsResetBtn).setOnClickListener {
            listener?.onControl(Controls.reset)
        }
        findViewById<Button>(R.id.controlsSlomoBtn).setOnClickListener {
            listener?.onControl(Controls.slowmotion)
        }
        findViewById<Button>(R.id.controlsRotationBtn).setOnClickListener {
            listener?.onControl(Controls.rotation)
        }
        findViewById<ImageButton>(R.id.controlsSettingsBtn).setOnClickListener {
            listener?.onControl(Controls.settings)
        }

        // The menu button expands the panel, hides itself and starts the auto-hide countdown if it
        // is enabled.
        findViewById<ImageButton>(R.id.controlsMenu).setOnClickListener {
            buttonsVisibility(View.VISIBLE)
            findViewById<ImageButton>(R.id.controlsMenu).visibility = View.GONE
            restartAutoHide()
        }

        findViewById<Button>(R.id.controlsRecBtn).setOnClickListener {
            listener?.onControl(Controls.record)
        }

        findViewById<ImageButton>(R.id.controlsStream).apply {
            setOnClickListener {
                listener?.onControl(Controls.stream)
            }
        }

        findViewById<ImageButton>(R.id.controlsGrid).apply {
            setOnClickListener {
                listener?.onControl(Controls.grid)
            }
        }

        findViewById<ImageButton>(R.id.volumeButton).apply {
            setOnClickListener {
                listener?.onControl(Controls.volume)
            }
        }
    }

    /**
     * Shows or hides every control button together, tells the listener the new state, and switches
     * the background between semi-transparent and clear.
     */
    private fun buttonsVisibility(visibility: Int) {
        listener?.onVisibility(visibility == View.VISIBLE)

        setBackgroundColor(
            when (visibility) {
                View.VISIBLE -> ContextCompat.getColor(context, R.color.semiTransparent)
                else -> ContextCompat.getColor(context, R.color.clear)
            }
        )

        listOf(
            findViewById<ImageButton>(R.id.controlsCameraBtn),
            findViewById<ImageButton>(R.id.controlsDelayBtn),
            findViewById<ImageButton>(R.id.controlsResetBtn),
            findViewById<Button>(R.id.controlsSlomoBtn),
            findViewById<Button>(R.id.controlsRotationBtn),
            findViewById<ImageButton>(R.id.controlsSettingsBtn),
            findViewById<Button>(R.id.controlsRecBtn),
            findViewById<ImageButton>(R.id.controlsGrid),
            findViewById<ImageButton>(R.id.controlsStream),
            findViewById<Button>(R.id.controlsRecBtn),
            findViewById<ImageButton>(R.id.volumeButton)
        ).forEach { it.visibility = visibility }

        // Repeated here because the loop above would otherwise make the grid button visible again.
        if (SharedPrefsRepo.compressedFrames) {
            findViewById<ImageButton>(R.id.controlsGrid).visibility = View.GONE
        }
    }

    private fun setCameraDirection(direction: CameraDirection) {
        // The preference is read when this method is called, not when the posted block runs.
        val api = SharedPrefsRepo.api
        handler?.post {
            findViewById<ImageButton>(R.id.controlsCameraBtn).apply {

                val drawableResourceId = when (direction) {
                    // With api 2, each direction gets its matching icon; for any other api value,
                    // the front and rear icons are swapped. Undefined or other directions get the
                    // generic camera icon.
                    CameraDirection.back -> if (api == 2) R.drawable.ic_camera_rear else R.drawable.ic_camera_front
                    CameraDirection.front -> if (api == 2) R.drawable.ic_camera_front else R.drawable.ic_camera_rear
                    else -> R.drawable.ic_photo_camera
                }
                setImageResource(drawableResourceId)
            }
        }
    }

    /**
     * Unlike the streaming methods, these two touch the views directly rather than posting, so
     * they need to be called on the UI thread.
     */
    fun startedRecording() {
        findViewById<Button>(R.id.controlsRecBtn).text = context.resources.getString(R.string.stop)
        findViewById<Button>(R.id.controlsRecBtn).setTextColor(Color.RED)
    }

    fun stopRecording() {
        findViewById<Button>(R.id.controlsRecBtn).text = context.resources.getString(R.string.rec)
        findViewById<Button>(R.id.controlsRecBtn).setTextColor(
            ContextCompat.getColor(
                context,
                R.color.white
            )
        )
    }

    var listener: ControlsViewListener? = null

    /**
     * Implemented by the owner of the panel. onControl receives each button press, and
     * onVisibility is called whenever the button set is shown or hidden.
     */
    interface ControlsViewListener {
        fun onControl(control: Controls)
        fun onVisibility(controlsVisible: Boolean)
    }

    fun restartAutoHide() {
        if (!autoHideMenu) return

        // Cancelling the previous timer means each tap restarts the full countdown instead of
        // stacking timers.
        autoHideTimer?.cancel()
        autoHideTimer = null

        // Runs for 3000 ms with 100 ms ticks. Only onFinish acts, collapsing the panel back to the
        // menu button.
        autoHideTimer = object : CountDownTimer(3000, 100) {
            override fun onFinish() {
                buttonsVisibility(View.GONE)
                findViewById<ImageButton>(R.id.controlsMenu).visibility = View.VISIBLE
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }.apply {
            start()
        }
    }
}
