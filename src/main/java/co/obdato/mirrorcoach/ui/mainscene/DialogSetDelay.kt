/*
 * Lets the user pick a delay as whole seconds plus tenths on two NumberPickers, starting from
 * `SharedPrefsRepo.delayTime`, and passes the combined value to the caller's callback on OK. While
 * its view exists, the dialog follows device orientation by rotating its root view; the listener
 * is enabled in `onViewCreated` and disabled both on OK and on detach.
 */
package co.obdato.mirrorcoach.ui.mainscene

import android.app.Activity
import android.app.DialogFragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker

import obdato.co.mirrorcoach.R

import co.obdato.mirrorcoach.application.OrientationChangeListener
import co.obdato.mirrorcoach.repos.SharedPrefsRepo

import kotlinx.android.synthetic.main.dialog_set_delay.*

import kotlin.math.roundToInt

class DialogSetDelay : DialogFragment() {

    companion object {
        const val TAG = "DialogSetDelay"

        fun showDialog(activity: Activity, callback: (delay: Double) -> Unit) {
            val ft = activity.fragmentManager.beginTransaction()
            val prev =
                activity.fragmentManager.findFragmentByTag(DialogSetDelay.TAG)
            if (prev != null) {
                ft.remove(prev)
            }
            DialogSetDelay().apply {
                this.callback = callback
            }.show(ft, DialogSetDelay.TAG)
        }
    }

    var callback: ((delay: Double) -> Unit)? = null

    /**
     * Assigned in `onViewCreated`; `okAction` and `onDetach` both read it, so they rely on the
     * view having been created first.
     */
    lateinit var orientationListener: OrientationChangeListener

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_set_delay, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPickers()
        dialogSetDelayOK.setOnClickListener { okAction() }
        orientationListener = OrientationChangeListener(activity, this::handleOrientations)
        orientationListener.enable()
    }

    override fun onDetach() {
        super.onDetach()
        orientationListener.disable()
        Log.d(TAG, "onDetach")
    }

    private fun handleOrientations(newAngle: Float, newOrientation: Int) =
        dialogSetDelayRoot?.let {
            it.rotation = newAngle
        }

    private fun okAction() {
        // Example: seconds 2 and tenths 7 give 2 + 7 / 10.0 = 2.7.
        val delayValue = dialogSetDelaySec.value.toDouble() +
                dialogSetDelayDec.value.toDouble() / 10
        callback?.invoke(delayValue)
        orientationListener.disable()
        dismiss()
    }

    private fun initPickers() {
        val delayTime = SharedPrefsRepo.delayTime
        dialogSetDelaySec.minValue = 0
        dialogSetDelaySec.maxValue = 500
        dialogSetDelaySec.value = delayTime.toInt()

        dialogSetDelayDec.minValue = 0
        dialogSetDelayDec.maxValue = 9
        // Splits the saved delay back into the pickers: 2.7 gives 2 seconds and
        // (0.7000000000000002 * 10).roundToInt() = 7 tenths, with rounding absorbing the
        // floating-point error.
        dialogSetDelayDec.value = ((delayTime - delayTime.toInt()) * 10).roundToInt()

        dialogSetDelaySec.wrapSelectorWheel = false
        // Blocking descendant focus keeps the pickers' text fields from taking focus, so values
        // are changed by scrolling.
        dialogSetDelaySec.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        dialogSetDelayDec.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
    }
}
