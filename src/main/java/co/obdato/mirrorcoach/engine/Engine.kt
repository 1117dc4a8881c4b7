/*
 * Turns a stream of camera frames into either a delayed or a slow-motion playback. processFrame
 * skips frames without data and lazily creates a FramesStorage from the first valid frame. It then
 * hands each frame to delayMode or slowmoMode, according to mode. A fill phase is started by
 * startLoadingBuffer and driven by a CountDownTimer ticking every 100 ms; while settingDelay is
 * true, frames are buffered. stopLoadingBuffer then fixes bufferInFrames and averageDeltaFrame,
 * which steer playback pacing and getPercent, while an optional VideoEncoder receives live or
 * buffered frames and listener callbacks report each phase.
 */
package co.obdato.mirrorcoach.engine

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import co.obdato.mirrorcoach.application.Memory
import co.obdato.mirrorcoach.recorders.VideoEncoder
import co.obdato.mirrorcoach.repos.FilesRepo
import co.obdato.mirrorcoach.repos.SharedPrefsRepo

class Engine {
    val TAG = "Engine"
    /**
     * Callbacks report fill progress, slow-motion recording and replay, memory failures and file
     * recording; every member except onSlowmotionReplayEnd has an empty default body, so
     * implementers must supply that one.
     */
    interface EngineListener {
        fun onDelaySet(time: Double) {}
        fun onSettingDelay(time: Double) {}
        fun onOutOfMemoryError() {}
        fun onReset() {}
        fun onSlowmotionRecording(percent: Int, delayToSet: Double) {}
        fun onSlowmotionStartRecording() {}
        fun onSlowmotionStopRecording() {}
        fun onSlowmotionReplay(percent: Int) {}
        fun onSlowmotionReplayEnd()
        fun startedRecording(fileName: String) {}
        fun stoppedRecording(fileName: String) {}
    }

    // Thread
    val engineThread = HandlerThread("engine_thread")
    lateinit var handler: Handler

    // Temporal
    private val maxSlowmotion = 8.0
    private val minSlowmotion = 1.0
    private var slowmotionFactor = 4.0
    private var previousTS = System.currentTimeMillis()
    /**
     * Milliseconds per buffered frame, computed when a fill ends; slow-motion replay paces its
     * polls against this value.
     */
    private var averageDeltaFrame = 0L
    fun setSlowmotion(value: Int) { // in percent
        // Maps 0..100 onto a factor from 1 to 8: for example 50 gives 1 + 7 * 0.5 = 4.5, so each
        // replayed frame is held 4.5 times its recorded spacing.
        slowmotionFactor = minSlowmotion + ((maxSlowmotion - minSlowmotion) * value/100F)
    }
    fun getSlowmotion(): Int {
        // Inverse of setSlowmotion, truncated to an Int: the default factor 4.0 gives 100 * 3 / 7
        // = 42.86, returned as 42.
        return (100.0 * (slowmotionFactor - minSlowmotion)/(maxSlowmotion - minSlowmotion)).toInt()
    }
    private var frame: FrameData? = null
    var mode: EngineMode = EngineMode.delay

    // Init Delay
    private var storage: FramesStorage? = null
    /**
     * delayToSet is the target fill length in seconds, delayTime the seconds counted so far by
     * timer ticks, and bufferInFrames the number of frames held when the last fill ended.
     */
    private var delayToSet = 0.0
    private var settingDelay = false
    private var bufferInFrames = 0
    private var delayTime = 0.0

    private var countDownTimer: CountDownTimer? = null
    var listener: EngineListener? = null

    // Encoder
    var recordBuffer = false
    private var videoEncoder: VideoEncoder? = null

    init {
        engineThread.priority = Thread.MAX_PRIORITY
        engineThread.start()
        handler = Handler(engineThread.looper)
    }

    private var percent = 0
    fun setPercent(value: Int) {
        percent = value
    }
    fun getPercent(): Int {
        if (delayToSet < 0.1) return 0
        // During a fill this is progress toward the target, so 1.0 of 2.5 seconds gives 40;
        // otherwise it is how far the buffer has drained, so 30 frames left of 120 gives 100 - 25
        // = 75.
        if (settingDelay) return (delayTime/delayToSet * 100.0).toInt()
        if (bufferInFrames == 0) return 0
        return maxOf(0, 100 - ((storage?.size?.toDouble() ?: 0.0)/bufferInFrames.toDouble() * 100.0).toInt())
    }

    fun stop() {
        storage?.destroy()
        storage = null
    }

    fun startRecording(orientationAngle: Int, context: Context) {
        // Does nothing until a frame has been processed, because the encoder takes its width and
        // height from the latest frame.
        frame?.let {
            val fileName = FilesRepo.createFile(context, "mp4").path
            videoEncoder = VideoEncoder(it.width, it.height, fileName, orientationAngle)
            listener?.startedRecording(fileName)
        }
    }

    fun stopRecording() {
        // Acts only when an encoder with a file name exists; the name is captured before the
        // encoder is closed and dropped, so it can still be reported.
        videoEncoder?.fileName?.let {
            videoEncoder?.close()
            videoEncoder = null
            listener?.stoppedRecording(it)
        }
    }

    fun toggleRecording(orientationAngle: Int, context: Context) {
        if (videoEncoder == null) startRecording(orientationAngle, context) else stopRecording()
    }

    fun processFrame(inputFrame: FrameData?) : FrameData? {

        val size = storage?.size ?: 0
        // Missing data while frames are already buffered is routed to the out-of-memory path; with
        // an empty buffer the frame is simply skipped.
        if (inputFrame?.data == null && size > 0) {
            outOfMemoryHandler()
            return null
        } else {
            if (inputFrame == null || inputFrame.data == null) return null
        }

        // Kept so startRecording can size the encoder from the latest frame.
        frame = inputFrame

        // Setup an empty frame storage
        if (storage == null) {
            // Built from the first valid frame; when the storage reports its memory threshold, the
            // current fill is stopped early.
            storage = FramesStorage(inputFrame)
            storage?.onMemoryTresholdReached = {
                memoryForcedStop()
            }
        }

        val data = inputFrame.data
        val outFrame = when (mode) {
            EngineMode.delay -> {
                val outFrame = delayMode(inputFrame)
                outFrame.data?.let {
                    // recordBuffer chooses whether the file receives the delayed frame being shown
                    // or the live camera frame.
                    videoEncoder?.encodeFrame(if (recordBuffer) it else data)
                }
                outFrame
            }
            EngineMode.slowmotion -> {
                videoEncoder?.encodeFrame(data)
                slowmoMode(inputFrame)
            }
        }

        return outFrame
    }

    private fun slowmoMode(inputFrame: FrameData) : FrameData {
        val keyRef = System.currentTimeMillis()
        val storage = this.storage ?: return inputFrame

        try {
            if (settingDelay) { // store a copy of each frame while recording
                storage.add(inputFrame.clone())
                listener?.onSlowmotionRecording(getPercent(), delayToSet)
                return inputFrame
            } else {

                // An exhausted replay starts a new recording of delayToSet seconds, so slow motion
                // loops between recording and replaying.
                if (storage.size == 0) {
                    startLoadingBuffer(delayToSet)
                    listener?.onSlowmotionReplayEnd()
                    return inputFrame
                }

                val diffTS = keyRef - previousTS
                listener?.onSlowmotionReplay(getPercent())
                // A new frame is polled only after averageDeltaFrame * slowmotionFactor ms: with
                // 33 ms and factor 4, that means more than 132 ms; until then peek repeats the
                // head frame, which stretches playback.
                if (diffTS > averageDeltaFrame.toDouble() * slowmotionFactor) {
                    previousTS = keyRef
                    val oldFrame = storage.poll()
                    return FrameData(oldFrame, inputFrame.width, inputFrame.height, keyRef, inputFrame.isCompressed)
                } else {
                    return FrameData(storage.peek(), inputFrame.width, inputFrame.height, keyRef, inputFrame.isCompressed)
                }
            }
        } catch (error: OutOfMemoryError) {
            outOfMemoryHandler()
            val oldFrame = storage.poll()
            return FrameData(oldFrame, inputFrame.width, inputFrame.height, keyRef, inputFrame.isCompressed)
        }
    }

    private fun delayMode(inputFrame: FrameData) : FrameData {
        val storage = this.storage ?: return inputFrame

        try {
            if (settingDelay) {
                // While filling, the live frame is shown and the queue only grows.
                storage.add(inputFrame)
                return inputFrame
            } else {
                // Adding one frame and polling one keeps the queue length fixed, so the output
                // lags the input by the buffered span.
                storage.add(inputFrame)
                val oldFrame = storage.poll()
                return FrameData(oldFrame, inputFrame.width, inputFrame.height, inputFrame.timestamp, inputFrame.isCompressed)
            } 
        } catch(error: OutOfMemoryError) {
            outOfMemoryHandler()
            val oldFrame = storage.poll()
            return FrameData(oldFrame, inputFrame.width, inputFrame.height, inputFrame.timestamp, inputFrame.isCompressed)
        }
    }

    fun toggleMode() : EngineMode {
        // Clearing first makes the new mode start from an empty buffer; entering slow motion sets
        // a 2.5 second target, and the next slowmoMode call finds the storage empty and starts
        // that recording.
        reset()
        var mode = this.mode
        when (mode) {
            EngineMode.delay -> {
                this.mode = EngineMode.slowmotion
                mode = EngineMode.slowmotion
                delayTime = 2.5
                delayToSet = delayTime
            }
            EngineMode.slowmotion -> {
                this.mode = EngineMode.delay
                mode = EngineMode.delay
            }
        }
        return mode
    }

    fun setDelayMode() {
        mode = EngineMode.delay
        reset()
    }

    fun reset() {
        settingDelay = false
        bufferInFrames = 0
        storage?.clear()
        countDownTimer?.cancel()
        countDownTimer = null
        delayTime = 0.0
        listener?.onDelaySet(0.0)
        listener?.onReset()
    }

    fun setDelayWithTime(newTime : Double) {
        delayToSet = newTime
        Log.d(TAG, "setDelayWithTime, $newTime")
        startLoadingBuffer(newTime)
    }

    fun toggleSettingDelay() {
        if (mode == EngineMode.slowmotion) return
        // In delay mode the fill is open-ended (1000 seconds) until toggled again, so the delay
        // becomes the time between the two toggles.
        if (settingDelay) stopLoadingBuffer() else startLoadingBuffer(1000.0)
    }

    private fun startLoadingBuffer(seconds: Double) {
        Log.d("Engine", "startLoadingBuffer $seconds, ${Thread.currentThread().name}")
        if (mode == EngineMode.slowmotion) listener?.onSlowmotionStartRecording()
        // Each fill starts from an empty buffer and a zero count.
        storage?.clear()
        delayTime = 0.0
        settingDelay = true
        // A timer still running, e.g. an open-ended one, must not keep counting into this one
        countDownTimer?.cancel()
        countDownTimer = object: CountDownTimer((seconds * 1000).toLong(), 100) {
            override fun onTick(millisUntilFinished: Long) {
                // One tick per 100 ms, so delayTime approximates the elapsed seconds.
                delayTime += 0.1
                if (mode == EngineMode.delay) listener?.onSettingDelay(delayTime)
            }
            override fun onFinish() {
                stopLoadingBuffer()
                // Marks the starting point for slow-motion replay pacing.
                previousTS = System.currentTimeMillis()
            }
        }
        // Run the timer in main thread
        Handler(Looper.getMainLooper()).post {
            Log.d("Engine", "will call start on timer, ${Thread.currentThread().name}")
            // If reset or stopLoadingBuffer has already nulled the timer before this posted block
            // runs, nothing is started.
            countDownTimer?.start()
        }
    }

    private fun stopLoadingBuffer() {
        bufferInFrames = storage?.size ?: 0
        averageDeltaFrame = 0L
        // For example, 2.5 seconds over 75 frames gives 2500 / 75 = 33 ms per frame; with no
        // frames the value stays 0.
        if (bufferInFrames > 0) averageDeltaFrame = ((delayTime * 1000.0) / bufferInFrames.toDouble()).toLong()
        Log.d("Engine", "stopLoadingBuffer $averageDeltaFrame queuesize: $bufferInFrames delaytime: $delayTime")
        settingDelay = false
        countDownTimer?.cancel()
        countDownTimer = null
        if (mode == EngineMode.slowmotion) {
            listener?.onSlowmotionStopRecording()
        }
        // The delay actually reached is persisted and then reported.
        SharedPrefsRepo.delayTime = delayTime
        listener?.onDelaySet(delayTime)
    }

    fun outOfMemoryHandler() {
        Log.d(TAG, "outOfMemoryHandler")

        // Stops any running fill first, so no more frames are buffered while the delay shrinks.
        memoryForcedStop()

        // Shrink the delay time to 80%
        delayTime *= 0.8
        // For example, 5.0 seconds becomes 4.0 before being reported, and the storage receives the
        // matching 0.2 through reduceSizeBy.
        listener?.onDelaySet(delayTime)
        storage?.reduceSizeBy(0.2)
    }

    private fun memoryForcedStop() {
        // Ends a fill without recomputing bufferInFrames or averageDeltaFrame, unlike
        // stopLoadingBuffer; the storage threshold callback and the out-of-memory path both use
        // it.
        settingDelay = false
        countDownTimer?.cancel()
        countDownTimer = null
        Memory.logHeap()

        listener?.onDelaySet(delayTime)
        listener?.onOutOfMemoryError()
    }
}
