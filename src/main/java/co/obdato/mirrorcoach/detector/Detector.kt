/*
 * Flags change along one line by summing, at a fixed set of frame byte indexes, how far each value
 * moved since the previous frame. The constructor maps the line's screen coordinates into image
 * space through DetectorUtils and keeps the result as an index-to-last-value map. Each detect call
 * compares against those values and then overwrites them, so frames must arrive in order and share
 * one layout.
 */
package co.obdato.mirrorcoach.detector

import co.obdato.mirrorcoach.dto.ViewSizeData
import kotlin.math.abs

class Detector(val size: Size, val id: Int, val frame: Size, val line: List<Size>, viewSizeData: ViewSizeData):
    DetectorInt {
    val h: Int
    var detectorPointsDictionary:MutableMap<Int, Int> = mutableMapOf()

    var tresholdMultiplier: Int = 1

    init{
        // Integer percentage of the image width: a 640-pixel-wide image gives 448, so sensitivity
        // 50 needs a total delta above 22400.
        tresholdMultiplier = viewSizeData.imageWidth * 70 / 100

        val currentFrame = Size(viewSizeData.screenWidth.toFloat(), viewSizeData.screenHeight.toFloat())
        val canvas = Size(viewSizeData.imageWidth * viewSizeData.baseScale, viewSizeData.imageHeight * viewSizeData.baseScale)
        val test = Size((viewSizeData.screenSize.x - canvas.x) / 2, (viewSizeData.screenSize.y - canvas.y) / 2)
        val testLine = DetectorUtils.fillLine(line, 1f, 1f, currentFrame,test, canvas, frame)


        detectorPointsDictionary = DetectorUtils.populateDictionaryFrom(testLine, viewSizeData.imageWidth)
        h = viewSizeData.imageHeight
    }

    private fun getDeltaAndUpdateArray(frame: ByteArray): Int {
        var delta = 0

        for ((key, value) in detectorPointsDictionary) {
            // A negative index ends the scan and reports no change, dropping anything already
            // summed for this frame.
            if(key < 0) return 0

            // Read as unsigned, so luminance 127 and 128 differ by 1
            val oValue = frame[key].toInt() and 0xFF

            delta += abs(oValue - value)

            detectorPointsDictionary[key] = oValue.toInt()
        }
        return delta
    }

    override fun detect(frame:ByteArray, sensitivity: Int): Boolean {

        // Values above 98 disable the detection
        if(sensitivity > 98) return false

        val start = System.nanoTime()

        val delta = getDeltaAndUpdateArray(frame)
        val diff = (System.nanoTime() - start)/1000

        return delta > tresholdMultiplier * sensitivity
    }

    companion object{
        const val TAG = "Detector"
    }


}
