/*
 * Stacks a CircularProgress ring and a centred TextView in one FrameLayout and keeps them in step.
 * Setting color recolors both, and setting percent updates the ring and the number shown.
 */
package co.obdato.mirrorcoach.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class CirularProgressText(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {
    var color = Color.BLUE
        set(value) {
            circularProgressView.circleColor = value
            percentText.setTextColor(value)
            field = value
        }
    private val circularProgressView = CircularProgress(context, attributeSet).apply {
        // color is declared above this initializer, so the ring starts with Color.BLUE.
        circleColor = color
    }
    private val percentText = TextView(context, attributeSet).apply {
        setTextColor(color)
    }
    var percent: Int = 0
        set(value) {
            circularProgressView.percent = value
            // The text shows the raw value, not the clamped one: 150 reads as 150 while the ring
            // stays full at its default max.
            percentText.text = (value).toString()
            field = value
        }


    init {
        addView(circularProgressView)

        circularProgressView.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { gravity = Gravity.CENTER }

        addView(percentText)
        // Both children share one LayoutParams instance and fill the frame, so the text sits
        // centred over the ring.
        percentText.layoutParams = circularProgressView.layoutParams
        percentText.gravity = Gravity.CENTER
    }

}
