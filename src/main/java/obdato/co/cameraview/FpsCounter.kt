/*
 * Tracks camera frame rate: each newFrame call records a timestamp, and every 30th call sets fps
 * from the latest frame interval and averageFps from the span of the last ten intervals.
 */
package obdato.co.cameraview

import java.util.ArrayDeque
import java.util.Queue

class FpsCounter {

    private var frameCount = 0
    private var previousTs = System.nanoTime()

    val TAG: String = "FpsCounter"

    private val timestamps: Queue<Long> = ArrayDeque()

    var averageFps: Double = 0.0
    var fps: Double = 0.0

    fun newFrame() {

        val ts = System.nanoTime()
        // Keeps the last 10 timestamps; "first" is the oldest one dropped or still held
        val first = if (timestamps.size > 9) {
            timestamps.add(ts)
            timestamps.poll()
        } else {
            timestamps.add(ts)
            timestamps.peek()
        }

        frameCount++
        val dt = ts - previousTs
        previousTs = ts

        if ((frameCount % 30) != 0)
            return

        fps = 1_000_000_000 / dt.toDouble()
        // Frames 33,333,333 ns apart give a ten-interval span of 333,333,330 ns, so averageFps is
        // 30.
        averageFps = 10_000_000_000 / (ts - first).toDouble()
    }
}
