/*
 * Shows a recording countdown: one centred TextView fills the frame, setPercent maps a 0–100
 * progress value to hidden, "3", "2", "1" or the go text, and onLayout scales the glyphs to the
 * view's height.
 */
package co.obdato.mirrorcoach.ui.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import obdato.co.mirrorcoach.R

class CountdownView : FrameLayout {

    /**
     * Colour for the digits, applied when the "3" band is entered; "2" and "1" keep whatever
     * colour the text already has.
     */
    private var color: Int = Color.RED

    val percent = 0

    var recording : Boolean = false

    private val textView: TextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){

        textView = TextView(context, attrs)

        textView.textSize = 60f
        textView.setTextColor(color)
        addView(textView)

        val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)

        layoutParams.gravity = Gravity.CENTER
        textView.layoutParams = layoutParams
        textView.gravity = Gravity.CENTER
    }

    fun setColor(color: Int){
        this.color = color
        textView.setTextColor(color)
    }

    fun setPercent(percent: Int) {
        showPercent(percent)
    }

    private fun showPercent(percent: Int) {

        // Ranges share their ends and the first match wins, so 35 shows go, 70 stays hidden, 80
        // shows "3" and 90 shows "2"; below 0 or above 100 nothing changes.
        if (percent in 0..35){
            // The go text appears, in green, only while recording; otherwise this band stays
            // hidden.
            if (recording){
                textView.visibility = View.VISIBLE
                textView.setTextColor(Color.GREEN)
                textView.text = context.getString(R.string.go)
            } else {
                textView.visibility = View.GONE
            }

        } else if (percent in 35..70){
            textView.visibility = View.GONE
        } else if (percent in 70..80){
            textView.setTextColor(color)
            textView.visibility = View.VISIBLE
            textView.text = "3"
        } else if (percent in 80..90){
            textView.visibility = View.VISIBLE
            textView.text = "2"
        } else if (percent in 90..100){
            textView.visibility = View.VISIBLE
            textView.text = "1"
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Text size is 85% of the laid-out height in pixels, replacing the constructor's 60; a 200
        // px tall view gets 170 px text.
        val textSize = 0.85f * (bottom - top)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

}
