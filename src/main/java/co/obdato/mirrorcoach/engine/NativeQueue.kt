/*
 * Stores equal-sized frame buffers in native memory through the JNI functions below, with capacity
 * sized from the RAM available when the first frame arrives. add warns once when the store nears
 * capacity, and it rebuilds the native store whenever the frame size changes. poll and peek wrap
 * the returned bytes in a FrameData that carries firstFrame's dimensions and compression flag.
 */
package co.obdato.mirrorcoach.engine

import android.util.Log
import co.obdato.mirrorcoach.application.Memory
import co.obdato.mirrorcoach.application.VideoDelay

class NativeQueue(firstFrame: FrameData) {

    companion object {
        /**
         * Loads the native library when the class is first used, before any external function can
         * be called.
         */
        init {
            System.loadLibrary("native")
        }
    }

    var firstFrame: FrameData = firstFrame
    private val TAG = "NativeQueue"
    private var frameSize: Int = 0
    var queueSize: Int = 0
        get() {
            return nativeSize()
        }
    private var maxFrames: Int = 0
    private var tresholdMet: Boolean = false
    var memoryTresholdHandler: (() -> Unit)? = null

    init {
        frameSize =  firstFrame.data?.size ?: 0
        maxFrames = getMaxFrames(frameSize)
        nativeInit(frameSize, maxFrames)
    }

    // Uses 85% of the available RAM, or half of the total RAM when availability is unknown
    private fun getMaxFrames(frameSize: Int): Int {
        val memoryInfo: Memory = VideoDelay.instance.memoryInfo
        val totalRam = memoryInfo.deviceTotalRam ?: 0L
        val availableRam = memoryInfo.deivceAvailableRam
        Log.d(TAG, "availableRam: $availableRam total RAM: $totalRam")
        var bytesReservedForDelay = if (availableRam == null) totalRam * 0.5  else availableRam * 0.85
       // Example: 2,000,000,000 bytes available and 4,000,000-byte frames give 425 frames, and an
       // empty frame gives 0.
       return if (frameSize > 0) { (bytesReservedForDelay / frameSize).toInt() } else { 0 }
    }

    fun add(cameraFrame: FrameData) {
            // With maxFrames of 425 this fires once the store holds 421 frames. That frame is
            // dropped, and the handler runs once until clear.
            if (nativeSize() > maxFrames - 5 && !tresholdMet) {
                tresholdMet = true
                memoryTresholdHandler?.invoke()
                return
            }
            cameraFrame.data?.let {
                // A different frame size rebuilds the native store, and the new frame becomes the
                // reference for poll and peek.
                if (it.size != frameSize) {
                    firstFrame = cameraFrame
                    frameSize = it.size
                    maxFrames = getMaxFrames(frameSize)
                    nativeReinit(frameSize, maxFrames)
                }
                nativeAdd(it)
            }
        }

    fun poll(): FrameData {
          val data = nativePoll()
        // The timestamp is the time of the poll, not the capture time of the frame.
        return FrameData(data, firstFrame.width, firstFrame.height, System.currentTimeMillis(), firstFrame.isCompressed)
    }

    fun peek(): FrameData {
        val data = nativePeek()
        return FrameData(data, firstFrame.width, firstFrame.height, System.currentTimeMillis(), firstFrame.isCompressed)
    }

    fun clear() {
        tresholdMet = false
        nativeClear()
    }

    private external fun nativeAdd(frame: ByteArray)
    private external fun nativePoll(): ByteArray?
    private external fun nativePeek(): ByteArray?
    private external fun nativeClear()
    private external fun nativeSize(): Int
    private external fun nativeInit(fSize: Int, maxFrames: Int)
    private external fun nativeReinit(fSize: Int, maxFrames: Int)
    private external fun nativeStopSettingDelay()
    private external fun nativeStartSettingDelay()
}
