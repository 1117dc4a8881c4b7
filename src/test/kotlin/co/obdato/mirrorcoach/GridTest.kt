/*
 * Covers the motion grid through the running app on the bitmap path and in its parts alone.
 * Detectors sample luma bytes along each grid line and report movement when the summed change
 * passes a threshold scaled by sensitivity; lines are blue at rest, red after movement and green
 * when selected and active. Private overlay state is read by reflection through AppHost.field,
 * which also searches superclasses.
 */
package co.obdato.mirrorcoach

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import co.obdato.mirrorcoach.detector.Detector
import co.obdato.mirrorcoach.detector.DetectorLine
import co.obdato.mirrorcoach.detector.DetectorLineListener
import co.obdato.mirrorcoach.detector.DetectorLineType
import co.obdato.mirrorcoach.detector.DetectorOverlay
import co.obdato.mirrorcoach.detector.DetectorUtils
import co.obdato.mirrorcoach.detector.Size
import co.obdato.mirrorcoach.dto.ViewSizeData
import co.obdato.mirrorcoach.enums.Rotations
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Motion grid on the bitmap path. */
@RunWith(RobolectricTestRunner::class)
class GridTest {
    @Suppress("UNCHECKED_CAST")
    private fun lines(overlay: DetectorOverlay) = AppHost.field(overlay, "detectorLinesArray") as List<DetectorLine>

    /**
     * Keys are the byte offsets into the frame that the detector samples, row × width + column.
     */
    @Suppress("UNCHECKED_CAST")
    private fun sampled(overlay: DetectorOverlay, id: Int) =
        ((AppHost.field(overlay, "detectors") as Map<Int, Detector>)[id]!!.detectorPointsDictionary.keys)

    /**
     * Both coordinates go straight to the view, with down time 0 and no meta state.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun gridFlashesWhereThePictureChangesFollowsTheSliderAndDrags() {
        val (activity, camera) = AppHost.startBitmapPath()
        val overlay = activity.findViewById<DetectorOverlay>(R.id.detectorOverlay)
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        val still = AppHost.frame(50)
        AppHost.show(activity, camera, 50)
        activity.findViewById<View>(R.id.controlsGrid).performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        // Turning the grid on sets the sensitivity slider to 50; turning it off sets 0.
        assertEquals(50, seekBar.progress)
        val (vertical, horizontal) = lines(overlay)
        assertEquals(DetectorLineType.vertical, vertical.type)
        assertEquals(DetectorLineType.horizontal, horizontal.type)

        // The first frame is compared with empty samples; the flash it causes fades after 200 ms.
        shadowOf(camera).invokePreviewCallback(still)
        AppHost.idleFor(300)
        shadowOf(camera).invokePreviewCallback(still)
        assertEquals(Color.BLUE, vertical.paint.color)
        // Change the picture under the vertical line only.
        val moved = still.copyOf()
        // Offsets shared with the horizontal line are removed, so only the vertical detector sees
        // the change.
        val onlyVertical = sampled(overlay, vertical.id) - sampled(overlay, horizontal.id)
        onlyVertical.forEach { moved[it] = 200.toByte() }
        shadowOf(camera).invokePreviewCallback(moved)
        assertEquals(Color.RED, vertical.paint.color)
        assertEquals(Color.BLUE, horizontal.paint.color)
        AppHost.idleFor(300)
        // Past the 200 ms fade the line is blue again.
        assertEquals(Color.BLUE, vertical.paint.color)

        // At the lowest sensitivity the same change is not enough.
        seekBar.progress = 1
        assertEquals(1, overlay.sensitivity)
        shadowOf(camera).invokePreviewCallback(still)
        assertEquals(Color.BLUE, vertical.paint.color)

        // Drag the horizontal line down.
        val y = horizontal.coordinates[0].y
        touch(overlay, MotionEvent.ACTION_DOWN, 5f, y)
        touch(overlay, MotionEvent.ACTION_MOVE, 5f, y + 100)
        touch(overlay, MotionEvent.ACTION_UP, 5f, y + 100)
        assertEquals(y + 100, horizontal.coordinates[1].y)
        assertFalse(horizontal.isSelected)

        activity.findViewById<View>(R.id.controlsGrid).performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(0, seekBar.progress)
    }

    @Test
    fun detectorThresholdFollowsWidthAndSensitivity() {
        val data = ViewSizeData(640, 480, 640, 480, 1f)
        // Two ends on row 10, at x 0 and 99, give one sampled point per column: 100 points.
        val detector = Detector(Size(640f, 480f), 0, Size(640f, 480f), listOf(Size(0f, 10f), Size(99f, 10f)), data)
        assertEquals(100, detector.detectorPointsDictionary.size)
        val frame = ByteArray(640 * 480)
        // The first call fills the samples; its result is not checked.
        detector.detect(frame, 50)
        // 100 points changed by 100 make a delta of 10000; the threshold is 448 per sensitivity unit.
        for (i in 0 until 640) frame[10 * 640 + i] = 100
        // 22 × 448 = 9856 is below 10000, so movement is reported.
        assertTrue(detector.detect(frame, 22))
        for (i in 0 until 640) frame[10 * 640 + i] = 0
        // The change back is also 10000, but 23 × 448 = 10304 is above it.
        assertFalse(detector.detect(frame, 23))
        for (i in 0 until 640) frame[10 * 640 + i] = 100
        // At 99 the threshold is 99 × 448 = 44352, far above 10000.
        assertFalse(detector.detect(frame, 99))
        // Luminance 127 to 128 is a change of one, not of 255.
        for (i in 0 until 640) frame[10 * 640 + i] = 127
        detector.detect(frame, 1)
        for (i in 0 until 640) frame[10 * 640 + i] = 128.toByte()
        assertFalse(detector.detect(frame, 1))
    }

    @Test
    fun linePointsAndTranslation() {
        // One point per step along the longer axis, taken from start to end, as the second case
        // shows running backwards.
        assertEquals(listOf(Size(0f, 0f), Size(1f, 0f), Size(2f, 1f), Size(3f, 1f)), DetectorUtils.getAllPointsFromTo(0f, 0f, 3f, 1f))
        assertEquals(listOf(Size(0f, 2f), Size(0f, 1f), Size(0f, 0f)), DetectorUtils.getAllPointsFromTo(0f, 2f, 0f, 0f))
        // Ends between pixels: the line still stops on the truncated end.
        assertEquals(listOf(Size(0f, 1f), Size(1f, 1f), Size(2f, 0f), Size(3f, 0f)), DetectorUtils.getAllPointsFromTo(0f, 1.2f, 3.4f, 0.5f))
        // Offset is y × width + x: 2 × 640 + 3 = 1283, and each value starts at 0.
        assertEquals(mapOf(1283 to 0), DetectorUtils.populateDictionaryFrom(listOf(Size(3f, 2f)), 640))
        val frame = Size(100f, 50f)
        val point = Size(10f, 5f)
        val mirrored = Size(90f, 5f)
        // Mirroring flips x within the frame width, 100 − 10 = 90; the front camera mirrors at 0°
        // and 270°, the back camera at 90° and 180°.
        for ((rotation, front, back) in listOf(
            Triple(Rotations.r0, mirrored, point), Triple(Rotations.r90, point, mirrored),
            Triple(Rotations.r180, point, mirrored), Triple(Rotations.r270, mirrored, point))) {
            assertEquals(front, DetectorUtils.translatePoint(point, frame, rotation, CameraDirection.front))
            assertEquals(back, DetectorUtils.translatePoint(point, frame, rotation, CameraDirection.back))
        }
    }

    @Test
    fun linesMoveAlongTheirAxisAndAreTouchedNearby() {
        val listener = object : DetectorLineListener {
            var moved = 0
            override fun shouldRefresh() {}
            override fun didMoveLine(line: DetectorLine) { moved++ }
        }
        val line = DetectorLine(0, listOf(Size(100f, 0f), Size(100f, 400f)), listener).apply { type = DetectorLineType.vertical }
        // The vertical line at x = 100 takes a touch 40 px away but not one 60 px away.
        assertTrue(line.checkIfTouched(Size(140f, 300f)))
        assertFalse(line.checkIfTouched(Size(160f, 300f)))
        // A vertical line only takes the new x; both ends keep their y, and the listener hears of
        // one move.
        line.moveToNewPosition(Size(200f, 30f))
        assertEquals(listOf(Size(200f, 0f), Size(200f, 400f)), line.coordinates)
        assertEquals(1, listener.moved)
        line.isSelected = true
        line.activate()
        assertEquals(Color.GREEN, line.paint.color)
    }
}
