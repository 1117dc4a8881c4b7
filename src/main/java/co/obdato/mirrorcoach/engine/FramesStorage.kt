/*
 * Buffers camera frames for delayed replay, either as byte arrays in a Java deque or in a
 * NativeQueue, chosen on each setup from SharedPrefsRepo.experimentalDelay. Callers add frames,
 * poll or peek the oldest, and free memory through clear, reduceSizeBy or destroy. Both paths
 * report a memory limit through onMemoryTresholdReached: the Java path checks its own frame cap,
 * and the native path forwards its queue's handler.
 */
package co.obdato.mirrorcoach.engine

import android.util.Log
import co.obdato.mirrorcoach.application.Memory
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Queue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FramesStorage(var frame: FrameData) {
    private var maxFramesJava: Int = 0
    private var tresholdReached: Boolean = false
    private val TAG = "FramesStorage"

    private var nativeQueue: NativeQueue? = null
    private var queue: Queue<ByteArray>? = null
    private var byteBuffer: ByteBuffer? = null
    var size: Int = 0
        get() {
            // After setup only one backing queue exists, so this is the size of the active one,
            // and 0 after destroy.
            return maxOf(queue?.size ?: 0, nativeQueue?.queueSize ?: 0)
        }
    var onMemoryTresholdReached: (() -> Unit)? = null

    init {
        setup(frame)
    }

    private fun setup(frame: FrameData) {
        this.frame = frame
        maxFramesJava = getMaxFramesJava(frame)
        // Drops any previous queue before building the new one, which also resets the threshold
        // flag and unsets the callback.
        destroy()
        if (SharedPrefsRepo.experimentalDelay) {
            Log.d(TAG, "init native")
            nativeQueue = NativeQueue(frame)
            nativeQueue?.memoryTresholdHandler = {
                onMemoryTresholdReached?.invoke()
            }
        } else {
            queue = ArrayDeque()
        }
    }

    // Number of frames that fit into 80% of the free RAM
    private fun getMaxFramesJava(frame: FrameData): Int {
        val frameSizeInBytes = frame.data?.size  ?: 0
        var bytesReservedForDelay = Memory.freeRam * 0.8
        // Example: 1,000,000,000 free and 3,000,000-byte frames give 266, and a frame with no data
        // gives 0.
        return if (frameSizeInBytes > 0) { ( bytesReservedForDelay / frameSizeInBytes).toInt() } else { 0 }
    }

    fun destroy() {
        tresholdReached = false
        nativeQueue?.clear()
        queue?.clear()
        nativeQueue = null
        queue = null
        onMemoryTresholdReached = null
    }

    fun add(frameData: FrameData) {
        // The cap is recomputed while it stays below 20, for example when the first frame had no
        // data.
        if (maxFramesJava < 20) {
            maxFramesJava = getMaxFramesJava(frameData)
        }
        // Only the Java deque is checked here. In native mode it is null and reads as 0, so the
        // native queue raises its own threshold. The frame that crosses the cap is dropped, and
        // the callback fires once until clear or destroy.
        if ((queue?.size ?: 0) > maxFramesJava && !tresholdReached) {
            tresholdReached = true
            onMemoryTresholdReached?.invoke()
            return
        }
        frameData.data?.let {
            if (!frameData.isCompressed && it.size != it.size) {
                setup(frameData)
            }
            queue?.add(it)
            nativeQueue?.add(frameData)
        }
    }

    fun poll(): ByteArray? {
        return if (nativeQueue == null) {
            queue?.poll()
        } else {
            return nativeQueue?.poll()?.data
        }
    }

    fun peek(): ByteArray? {
        return if (nativeQueue == null) {
            queue?.peek()
        } else {
            return nativeQueue?.peek()?.data
        }
    }

    fun clear() {
        nativeQueue?.clear()
        queue?.clear()
        tresholdReached = false
    }

    /**
     * Drops the oldest fraction of frames: 40 frames at 0.25 polls 10, and a result under 1 polls
     * none.
     */
    fun reduceSizeBy(percent: Double) {
        val totalSize = maxOf(queue?.size ?: 0, nativeQueue?.queueSize ?: 0).toDouble()
        val size = totalSize * percent
        val reduce = size.toInt()
        Log.e(TAG, "OutOfMemoryError will reduce $reduce from total $totalSize")
        for (i in 1..reduce) {
            nativeQueue?.poll()
            queue?.poll()
        }
    }

    companion object {
        @Throws(IOException::class)
        fun zipBytes(fileName: String, data: ByteArray): ByteArray {
            val baos = ByteArrayOutputStream()
            val zos = ZipOutputStream(baos)
            val entry = ZipEntry(fileName)
            entry.size = data.size.toLong()
            zos.putNextEntry(entry)
            zos.write(data)
            zos.closeEntry()
            zos.close()
            return baos.toByteArray()
        }
    }
}
