/*
 * Collects memory figures for logging and device checks. Instance properties refill one shared
 * Debug.MemoryInfo on each read, and companion helpers read JVM heap limits from Runtime. Device
 * RAM comes from running cat on /proc/meminfo: the output is joined into one string, a line is
 * picked by substring, and its kilobyte count is converted to bytes.
 */
package co.obdato.mirrorcoach.application

import android.os.Debug
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.regex.Pattern

class Memory {
    /**
     * Shared by the PSS getters, which overwrite it on each call; memoryInfoDetails returns it as
     * last filled, so it holds zeros until one of those getters runs.
     */
    private val memoryInfo : Debug.MemoryInfo = Debug.MemoryInfo()

    /**
     * The backing value is never read: each access samples fresh PSS in kilobytes.
     */
    var dalvikPss: Int = 0
        get() {
            Debug.getMemoryInfo(memoryInfo)
            return memoryInfo.dalvikPss
        }

    var nativePss: Int = 0
        get() {
            Debug.getMemoryInfo(memoryInfo)
            return memoryInfo.nativePss
        }

    var totalPss: Int = 0
        get() {
            Debug.getMemoryInfo(memoryInfo)
            return memoryInfo.totalPss
        }

    companion object {
        const val TAG = "Memory"

        // Headroom the JVM heap can still grow into
        var freeRam: Long = 0
            get() {
                val runtime = Runtime.getRuntime()
                // For example, a 256 MB max and a 64 MB current heap give 192 MB. Free space
                // inside the current heap is not counted.
                return runtime.maxMemory() - runtime.totalMemory()
            }

        fun getTotalJVMMemory() : Long{
            return Runtime.getRuntime().maxMemory()
        }

        fun getJavaMemoryInfo(): String {

            val runtime = Runtime.getRuntime()

            val maxMemory : Long = runtime.maxMemory()
            val freeMemory : Long = runtime.freeMemory()
            val totalMemory : Long= runtime.totalMemory()
            val divisor = 1024L
            // Each figure is divided by 1024 twice, so the string shows whole megabytes,
            // truncated.
            return "Total: " +
                    "${totalMemory.div(divisor).div(divisor)} " +
                    "Max: " + "${maxMemory.div(divisor).div(divisor)} " +
                    "Runtime Free: " + "${freeMemory.div(divisor).div(divisor)} " +
                    "Max - Total: " + "${freeRam.div(divisor).div(divisor)}"

        }

        private fun getStringFromInputStream(stream: InputStream) : String {
            var line: String? = null
            val buffer = StringBuilder()
            val reader = BufferedReader(InputStreamReader(stream))
            try {
                // The also block stores each line before the null check; a newline follows every
                // line, including the last.
                while (reader.readLine().also { line = it } != null)
                    buffer.append(line).append("\n")
            } catch (e:IOException) {
                Log.e(TAG, "------ getStringFromInputStream ${e.message}")
            } finally {
                try {
                    reader.close()
                } catch (e:IOException) {
                    Log.e(TAG, "------ getStringFromInputStream ${e.message}")
                }
            }
            return buffer.toString()
        }

        fun logHeap() {
            Log.d("MEMORY!", getJavaMemoryInfo())
        }

        fun getKilobytes(line: String?) : Long? {
            println("memoryline: $line")
            if (line == null)
                return null
            // Delimiters are capitalised words, commas, colons and spaces. "MemTotal: 3884 kB"
            // leaves ["3884", "k"], so 3884 becomes 3884 * 1024 = 3977216 bytes.
            val regex = Pattern.compile("[A-Z][a-z]*|,|:| ")
            val splitKb = line.split(regex).filter{it.isNotEmpty()}
            // Returns null when the first remaining token is not a whole number.
            val kilobytes = splitKb.first().toLongOrNull() ?: return null
            println("splitBytes: ${kilobytes}")
            return kilobytes * 1024
        }

        fun getMemoryLine(memLines: String, predicate: String) : String? {

            println("getMemoryLine ${predicate}")
            println(memLines)
            val infoLines = memLines.split("\n")

            // Matching is a case-insensitive substring test, so the first line that contains the
            // predicate anywhere wins.
            return infoLines.filter{it.toLowerCase().contains(predicate.toLowerCase())}.firstOrNull()
        }
    }

    override fun toString(): String {
        return "total: $totalPss dalvik: $dalvikPss native: $nativePss natHeap: ${Debug.getNativeHeapSize()}"
    }

    fun getCpuInfo(): String {
        return try {
            // The process is destroyed only after all of its output has been read.
            val process: Process = Runtime.getRuntime().exec("cat /proc/cpuinfo")
            val inputStream = process.inputStream
            getStringFromInputStream(inputStream).also { process.destroy() }
        } catch(ex:IOException) {
            "------ getCpuInfo ${ex.message}"
        }
    }

    fun getMemoryInfo(): String {

        return try {
            val process: Process = Runtime.getRuntime().exec("cat /proc/meminfo")
            val inputStream = process.inputStream
            getStringFromInputStream(inputStream).also { process.destroy() }
        } catch(ex:IOException) {
            "------ getMemoryInfo ${ex.message}"
        }
    }

    /**
     * Each read spawns a new process. The result is in bytes, or null if no matching line or
     * number is found.
     */
    val deviceTotalRam: Long? get() {
        val memInfo = getMemoryInfo()
        val memLine = getMemoryLine(memInfo, "MemTotal")
        return getKilobytes(memLine)
    }

    val deivceAvailableRam: Long? get() {
        val memInfo = getMemoryInfo()
        val memLine = getMemoryLine(memInfo, "MemAvailable")
        return getKilobytes(memLine)
    }

    val memoryInfoDetails : Debug.MemoryInfo get(){
        return memoryInfo
    }

}
