/*
 * Draws a progress ring: a full circle in backgroundCol, then an arc in circleColor that starts at
 * the top and runs clockwise, sized by percent over max. The setters for percent and circleColor
 * invalidate the view so that onDraw repaints it.
 */
package co.obdato.mirrorcoach.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class CircularProgress(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet) {

    private val paint = Paint()
    private val rectF = RectF()
    var strokeWidth = 10f
    var circleColor = Color.parseColor("#08c3e7")
        set(value) {
            field = value
            invalidate()
        }
    private var backgroundCol: Int = 0
    var percent: Int = 0
        set(value) {
            // Only the upper bound is clamped. With the default max, 150 becomes 100, while a
            // negative value passes through unchanged.
            field = min(value, max)
            invalidate()
        }
    private var max = 100

    init {
        setBackgroundColor(backgroundCol)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val x = width / 2
        val y = height / 2
        val radius = if (x < y) x else y
        // Half the stroke width is inset from the radius because the stroke is centred on the
        // path, so the ring stays inside the view.
        val margin = strokeWidth / 2

        paint.run {
            color = backgroundCol
            isDither = true
            flags = Paint.ANTI_ALIAS_FLAG
            isAntiAlias = true
            strokeWidth = this@CircularProgress.strokeWidth
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        canvas.drawCircle(x.toFloat(), y.toFloat(), radius - margin, paint)

        paint.run {
            color = circleColor
        }

        rectF.run {
            top = y.toFloat() - radius + margin
            bottom = y.toFloat() + radius - margin
            left = x.toFloat() - radius + margin
            right = x.toFloat() + radius - margin
        }

        val sweepAngle = percent.toFloat() / max.toFloat() * 360f // maps 0..max to 0..360 degrees
        // -90 degrees is the top of the circle, and a positive sweep runs clockwise; for example,
        // percent 25 of 100 gives a 90-degree arc that ends at the right.
        canvas.drawArc(rectF, -90f, sweepAngle, false, paint)

        canvas.save()
    }
}
