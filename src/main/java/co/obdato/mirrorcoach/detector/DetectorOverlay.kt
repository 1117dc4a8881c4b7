/*
 * A View that lays evenly spaced detection lines over the camera preview, lets the user drag them,
 * and flashes a line when its paired Detector sees change. update stores screen and image
 * geometry, generates vertical then horizontal coordinates and, once, builds a DetectorLine and a
 * Detector per line under the same id. detect runs every detector on a frame, and dragging
 * rebuilds the moved line's detector through the listener. viewSizeData is lateinit, so update
 * must come before any other use of geometry, and deinit empties the lines so the next update
 * rebuilds them.
 */
package co.obdato.mirrorcoach.detector

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.CameraFrame

import co.obdato.mirrorcoach.dto.ViewSizeData
import co.obdato.mirrorcoach.enums.Rotations

class DetectorOverlay (context: Context?, attrs: AttributeSet?
): View(context, attrs), View.OnTouchListener {

    private var cols = 0
    private var rows = 0

    /**
     * Vertical lines come first, so list position sets both a line's id and its type.
     */
    private var coordinates:MutableList<List<Size>> = mutableListOf()

    private var linesDictionary:Map<Int, DetectorLine> = mapOf()

    private var detectorLinesArray: List<DetectorLine> = listOf()


    private var detectors: MutableMap<Int, Detector> = mutableMapOf()


    private var movingLine: DetectorLine? = null

    private lateinit var viewSizeData: ViewSizeData

    var rotations: Rotations = Rotations.r0
    var touchX: Float = 0f
    var touchY: Float = 0f

    private var cameraDirection: CameraDirection = CameraDirection.front

    private val detectorLineListener: DetectorLineListener

    /**
     * detect passes 100 minus this value, so a higher setting lowers the threshold; values below 2
     * give more than 98 and turn detection off.
     */
    var sensitivity = 50

    init {

        setOnTouchListener(this)

        detectorLineListener = object: DetectorLineListener{
            override fun shouldRefresh() {
                invalidate()
            }

            override fun didMoveLine(line: DetectorLine) {

                val newLine = rotateLine(line.coordinates)
                val newDetector = Detector(Size(viewSizeData.imageWidth.toFloat(), viewSizeData.imageHeight.toFloat()),
                    line.id, Size(viewSizeData.imageWidth.toFloat(), viewSizeData.imageHeight.toFloat()),
                    newLine, viewSizeData)
                // Replaces the detector for this id; the old one's stored values are dropped.
                detectors[line.id] = newDetector

            }
        }
    }

    /**
     * With the defaults, cols 0 and rows 1, a single horizontal line is placed at mid-height.
     */
    fun update(
        frame: CameraFrame,
        viewSizeData: ViewSizeData,
        cols: Int = 0,
        rows: Int = 1,
        cameraDirection: CameraDirection,
        rotations: Rotations
    ){
        this.viewSizeData = viewSizeData
        this.cols = cols
        this.rows = rows
        this.cameraDirection = cameraDirection
        this.rotations = rotations

        initVerticalLines()
        initHorizontalLines()
        initLinesAndDetectorsWithFrame(frame, coordinates)

    }


    fun deinit(){
        linesDictionary = mapOf()
        detectors = mutableMapOf()
        detectorLinesArray = listOf()
        coordinates = mutableListOf()
    }

    fun detect(frame:ByteArray){
        detectors.forEach { dec ->
            if(dec.value.detect(frame, 100 - sensitivity)){
                // A match lights the line with the detector's id; a missing line is skipped.
                linesDictionary[dec.value.id]?.activate()
            }
        }
    }

    private fun initLinesAndDetectorsWithFrame(frame: CameraFrame, coordinates: List<List<Size>>){

        // Lines are built only once; later updates keep them until deinit empties this list.
        if(detectorLinesArray.isNotEmpty()) return

        val newDetectors: MutableMap<Int, Detector> = mutableMapOf()
        val linesDiccionary: MutableMap<Int, DetectorLine> = mutableMapOf()
        val newLines: MutableList<DetectorLine> = mutableListOf()

        coordinates.forEachIndexed { idx, coord ->
            val newLine = rotateLine(coord)
            val detectorLine = DetectorLine(idx, coord, detectorLineListener)
            if(idx<cols){
                detectorLine.type = DetectorLineType.vertical
            }else{
                detectorLine.type = DetectorLineType.horizontal
            }
            linesDiccionary[detectorLine.id] = detectorLine
            val newDetector = Detector(Size(frame.width.toFloat(), frame.height.toFloat()), detectorLine.id,
                Size(viewSizeData.imageWidth.toFloat(), viewSizeData.imageHeight.toFloat()),
                newLine, viewSizeData)
            newDetectors[detectorLine.id] = newDetector
            newLines.add(detectorLine)
        }

        detectorLinesArray = newLines
        detectors = newDetectors
        linesDictionary = linesDiccionary
    }


    private fun rotateLine(coords: List<Size>): List<Size>{
        return coords.map {
            DetectorUtils.translatePoint(it, Size(viewSizeData.screenWidth.toFloat(), viewSizeData.screenHeight.toFloat()), rotations, cameraDirection)
        }

    }

    private fun initVerticalLines(){
        // Dividing by cols + 1 keeps lines off the edges: width 1080 with cols 2 gives delta 360
        // and lines at x 360 and 720.
        val delta = viewSizeData.screenWidth.toFloat()/(cols + 1)
        for(col in 0..(cols - 1)){
            val position = col * delta + delta
            val p0 = Size(position, 0f)
            val p1 = Size(position, viewSizeData.screenHeight.toFloat())
            val newLine = listOf<Size>(p0, p1)
            coordinates.add(newLine)
        }
    }

    private fun initHorizontalLines(){
        val delta = viewSizeData.screenHeight.toFloat()/(rows + 1)
        for(row in 0..(rows - 1)){
            val position = row * delta + delta
            val p0 = Size(0f, position)
            val p1 = Size(viewSizeData.screenWidth.toFloat(), position)
            val newLine = listOf<Size>(p0, p1)
            coordinates.add(newLine)
        }
    }

    // Selects and drags the lines
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event ?: return false

        touchX = event.x
        touchY = event.y

            when(event.action) {
                MotionEvent.ACTION_UP -> {
                    this.movingLine = null
                    detectorLinesArray.forEach {
                        it.isSelected = false
                    }
                }
                MotionEvent.ACTION_MOVE ->{
                    this.movingLine?.moveToNewPosition(Size(touchX, touchY))
                }
                MotionEvent.ACTION_DOWN -> {
                    // Every line under the touch is selected, but only the last match in list
                    // order is dragged.
                    detectorLinesArray.forEach {
                        if(it.checkIfTouched(Size(touchX, touchY))){
                            it.isSelected = true
                            movingLine = it
                        }
                    }
                }
            }


        invalidate()

        // Consuming the down event is what lets the move and up events of the gesture arrive.
        return true
    }



    override fun draw(canvas: Canvas) {
        // Lines are drawn after super.draw so they sit above the view's own content.
        super.draw(canvas)


        detectorLinesArray.forEach{
            it.draw(canvas)
        }
    }

    companion object {
        const val TAG = "DetectorOverlay"
    }

}
