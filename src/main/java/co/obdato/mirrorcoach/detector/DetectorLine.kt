/*
 * Models a draggable two-point line drawn over the preview, which flashes its active color after
 * activate and reports moves and redraw requests to a DetectorLineListener. Dragging rewrites a
 * single axis of every point, then posts a refresh to the main thread and notifies the listener
 * directly. Selecting swaps the paint to a thick green stroke, and activate does nothing while the
 * line is selected.
 */
package co.obdato.mirrorcoach.detector

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import kotlin.math.abs

class DetectorLine(val id: Int, var coordinates: List<Size>,
                   val listener: DetectorLineListener
) {

    var type = DetectorLineType.horizontal
    var inactiveColor = Color.BLUE
    var activeColor = Color.RED
    var width = 10f
    var paint = Paint()
    var activeInterval = 200L
    val minTouchDelta = 50f

    var isSelected: Boolean = false
        set(value) {
            field = value
            if(value){
                paint.strokeWidth = 30f
                paint.color = Color.GREEN
            }else{
                paint.strokeWidth = 10f
                paint.color = inactiveColor
            }
        }
    val looper: Looper = Looper.getMainLooper()
    val handler: Handler = Handler(looper)


    init{
        paint.color = inactiveColor
        paint.strokeWidth = width
    }


    fun moveToNewPosition(point: Size){

        this.coordinates = this.coordinates.map {

            when(type){
                // A horizontal line keeps each x and takes the touch's y: (0,300),(1080,300)
                // dragged to (500,420) becomes (0,420),(1080,420).
                DetectorLineType.horizontal -> Size(it.x, point.y)
                DetectorLineType.vertical -> Size(point.x, it.y)
                else -> point
            }
        }
        requestRefresh()
        listener.didMoveLine(this)
    }

    private fun requestRefresh(){
        // Posting to the main looper runs the redraw on the UI thread, whatever thread asked for
        // it.
        handler.post {
            listener.shouldRefresh()
        }

    }

    fun checkIfTouched(point: Size): Boolean{
        // Only the first point of the line is checked
        val p = coordinates.firstOrNull() ?: return false
        // Only the axis that the line moves along counts: the row of a horizontal line, the
        // column of a vertical one.
        return when (type) {
            // A touch within 50 pixels of the line's row counts as a hit.
            DetectorLineType.horizontal -> abs((point.y - p.y)) < minTouchDelta
            DetectorLineType.vertical -> abs(point.x - p.x) < minTouchDelta
        }
    }

    fun activate() {
        if(isSelected) return

        paint.color = activeColor

        requestRefresh()


        object : CountDownTimer(activeInterval, 100) {
            // Callback function, fired on regular interval
            override fun onTick(millisUntilFinished: Long) {
            }

            // Callback function, fired
            // when the time is up
            override fun onFinish() {
                // After activeInterval milliseconds the line returns to its resting color.
                paint.color = inactiveColor
                requestRefresh()
            }
        }.start()
    }

    fun draw(canvas: Canvas?) {
        // Needs at least two coordinates; any extra points are ignored.
        val p0 = coordinates[0]
        val p1 = coordinates[1]
        if (canvas != null) {
            canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint)
        }
    }
}
