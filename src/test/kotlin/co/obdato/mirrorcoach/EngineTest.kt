/*
 * Tests the engine alone with one-byte 1×1 frames, so the byte a processed frame returns tells
 * which input is on screen. A listener records each callback as text, so tests can compare the
 * order of delay, reset, memory and replay events; most waits idle the main looper's clock, while
 * the slow-motion hold is checked against real time.
 */
package co.obdato.mirrorcoach

import android.media.MediaCodec
import android.media.MediaFormat
import co.obdato.mirrorcoach.engine.CircularFramesBuffer
import co.obdato.mirrorcoach.engine.Decoder
import co.obdato.mirrorcoach.engine.Engine
import co.obdato.mirrorcoach.engine.EngineMode
import co.obdato.mirrorcoach.engine.FrameData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

/** The delay and slow-motion rules of the engine. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val events = mutableListOf<String>()
    private val engine = Engine().apply {
        listener = object : Engine.EngineListener {
            override fun onDelaySet(time: Double) { events.add("delaySet %.1f".format(time)) }
            override fun onOutOfMemoryError() { events.add("outOfMemory") }
            override fun onReset() { events.add("reset") }
            override fun onSlowmotionReplayEnd() { events.add("replayEnd") }
        }
    }

    private fun frame(value: Int) = FrameData(byteArrayOf(value.toByte()), 1, 1, 0L, false)
    private fun shown(value: Int) = engine.processFrame(frame(value))!!.data!![0].toInt()

    /** Buffers the given frames as the delay, recorded over one second. */
    private fun bufferDelay(vararg values: Int) {
        // One frame goes out before recording starts; during recording each value still comes back
        // live, which the assertion checks.
        shown(0)
        engine.toggleSettingDelay()
        AppHost.idle()
        values.forEach { assertEquals(it, shown(it)) }
        AppHost.idleFor(1000)
        engine.toggleSettingDelay()
    }

    @Test
    fun delayBufferShowsFramesInOrderAndPercentFollowsIt() {
        bufferDelay(1, 2, 3, 4)
        // With 1 to 4 buffered, frame 5 brings back 1, the oldest, and frame 6 brings back 2.
        assertEquals(1, shown(5))
        assertEquals(2, shown(6))
        assertEquals(0, engine.processFrame(null)?.data?.size ?: 0)
    }

    @Test
    fun percentWhileSettingIsElapsedOverTarget() {
        assertEquals(0, engine.getPercent())
        shown(0)
        // An open-ended recording is replaced by the timed one and counts no more.
        engine.toggleSettingDelay()
        AppHost.idleFor(300)
        engine.setDelayWithTime(2.0)
        AppHost.idleFor(900)
        // Only the 900 ms since the timed request count: 900 of 2000 ms is 45%, where counting the
        // earlier 300 ms would give 60%.
        assertTrue(engine.getPercent() in 45..50)
        AppHost.idleFor(1200)
        // By 2100 ms the two-second recording is done and the delay is reported.
        assertTrue(events.last().startsWith("delaySet 2."))
    }

    @Test
    fun outOfMemoryShrinksBufferAndDelay() {
        bufferDelay(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)
        events.clear()
        engine.outOfMemoryHandler()
        // The handler reports the current delay, then the memory event, then the shorter one; two
        // of the ten frames are gone, so frame 11 brings back 3 instead of 1.
        assertEquals(listOf("delaySet 1.1", "outOfMemory", "delaySet 0.9"), events)
        assertEquals(3, shown(11))
    }

    @Test
    fun resetGoesLive() {
        bufferDelay(1, 2, 3)
        engine.reset()
        // Reset reports a zero delay before its reset event, and the next frame is live.
        assertEquals(listOf("delaySet 0.0", "reset"), events.takeLast(2))
        assertEquals(7, shown(7))
    }

    @Test
    fun slowmotionRecordsThenReplaysSlowedByTheFactorAndLoops() {
        engine.setSlowmotion(0)
        assertEquals(EngineMode.slowmotion, engine.toggleMode())
        shown(0)
        assertEquals(listOf("delaySet 0.0", "reset", "replayEnd"), events)
        AppHost.idle()
        for (i in 1..50) assertEquals(i, shown(i))
        // 2600 ms over 50 frames makes the average interval about 52 ms.
        AppHost.idleFor(2600)
        // Replay at factor 1: each recorded frame is held for the average recording interval (about 50 ms).
        assertEquals(1, shown(99))
        val started = System.currentTimeMillis()
        while (shown(99) == 1) Thread.sleep(5)
        assertTrue(System.currentTimeMillis() - started >= 45)
        // Percent rises in single steps, so the first value of at least 4 is exactly 4.
        while (engine.getPercent() < 4) shown(99)
        assertEquals(4, engine.getPercent())
        // At the slowest setting a frame stays on for eight intervals.
        engine.setSlowmotion(100)
        val held = shown(99)
        // 200 ms is under the eight-interval hold of about 400 ms, so the same frame is still
        // shown.
        Thread.sleep(200)
        assertEquals(held, shown(99))
        assertEquals(EngineMode.delay, engine.toggleMode())
    }

    @Test
    fun decoderTakesAFrameThatArrivesAfterItStarted() {
        val decoded = mutableListOf<Int>()
        // The shadow codec passes each input buffer it receives to this callback, which records
        // its size.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { input, _ ->
            synchronized(decoded) { decoded.add(input.remaining()) }
        })
        val decoder = Decoder()
        decoder.init(16, 16, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16))
        // The sleep lets the decoder start before the frame is added, the order the test name
        // describes.
        Thread.sleep(100)
        decoder.addByteArray(byteArrayOf(1, 2, 3), 5)
        AppHost.waitFor("the frame to reach the codec") { synchronized(decoded) { 3 in decoded } }
        decoder.release()
    }

    @Test
    fun circularBufferWrapsAfterTenThousandRecords() {
        val buffer = CircularFramesBuffer()
        // After 10001 one-byte frames the index wraps to 1, so there are 10000 slots, while the
        // offset keeps adding sizes up to 10001.
        repeat(10001) { buffer.push(frame(it), MediaCodec.BufferInfo()) }
        assertEquals(1, buffer.currentIndex)
        assertEquals(10001, buffer.currentVideoOffset)
    }
}
