/*
 * Maps detector points into pixel positions and keeps no state between calls. translatePoint
 * mirrors a point horizontally depending on camera direction and rotation. fillLine maps each
 * polyline vertex from frame coordinates into texture coordinates through scalePoint, then joins
 * consecutive vertices with the integer line walk in getAllPointsFromTo, so its output is
 * whole-pixel positions in texture space. populateDictionaryFrom turns a point list into a map
 * keyed by flat pixel index, with every value 0.
 */
package co.obdato.mirrorcoach.detector

import obdato.co.cameraview.dtos.CameraDirection
import co.obdato.mirrorcoach.enums.Rotations

object DetectorUtils {

    //Will fill with 0 the pixels contained in the flattened list
    fun populateDictionaryFrom(points: List<Size>, bytesPerRow: Int): MutableMap<Int, Int> {
        val map = mutableMapOf<Int, Int>()
        points.forEach { map[pointToPixelIndex(it, bytesPerRow)] = 0 }
        return map
    }

    /**
     * Only x changes, becoming frameSize.x - x, for the front camera at r0 and r270 and for the
     * back camera at r90 and r180; for example, width 640 turns x 100 into 540. In every other
     * case the point is returned as is, and y never changes.
     */
    fun translatePoint(point: Size,
                       frameSize: Size,
                       rotations: Rotations,
                       cameraDirection: CameraDirection
    ): Size = run {
        val isCameraFront = cameraDirection == CameraDirection.front
        when (rotations) {
            Rotations.r0 -> if (isCameraFront) Size(frameSize.x - point.x, point.y)
                            else point
            Rotations.r90 -> if (isCameraFront) point else Size(frameSize.x - point.x, point.y)
            Rotations.r180 -> if (isCameraFront) point else Size(frameSize.x - point.x, point.y)
            Rotations.r270 -> if (isCameraFront) Size(frameSize.x - point.x, point.y)
                                else point
        }
    }


    // Maps a frame point into texture coordinates, taking the offsets around the stretched area into account
    private fun scalePoint(p: Size,
                           sx: Float,
                           sy: Float,
                           frameSize: Size,
                           offsets: Size,
                           stretchedSize: Size,
                           textureSize: Size
    ): Size {
        val px = p.x
        val py = p.y
        val xRelativePosition = px / frameSize.x
        val yRelativePosition = py / frameSize.y

        val xOffsetRelativeToStretchedSize = offsets.x
        val yOffsetRelativeToStretchedSize = offsets.y

        val xSpan = stretchedSize.x + 2 * xOffsetRelativeToStretchedSize
        val ySpan = stretchedSize.y + 2 * yOffsetRelativeToStretchedSize

        // Example with frame width 100, offset 10, stretched width 80 and texture width 160: x 50
        // gives 0.5 * 100 - 10 = 40, then 40 / 80 = 0.5, then 80. x 0 gives -20, so points inside
        // the offset band fall outside the texture range.
        val stretchedPointX = xRelativePosition * xSpan - xOffsetRelativeToStretchedSize
        val stretchedPointY = yRelativePosition * ySpan - yOffsetRelativeToStretchedSize

        val newPointX = stretchedPointX / stretchedSize.x
        val newPointY = stretchedPointY / stretchedSize.y

        return Size(newPointX * textureSize.x, newPointY * textureSize.y)
    }

    /**
     * The float sum y * bytesPerRow + x is truncated toward zero, so (3,2) with bytesPerRow 10
     * gives 23.
     */
    private fun pointToPixelIndex(point: Size, bytesPerRow: Int): Int =
        (point.y * bytesPerRow + point.x).toInt()

    fun fillLine(coordinates: List<Size>,
                 sx: Float,
                 sy: Float,
                 frameSize: Size,
                 offsets: Size,
                 stretchedSize: Size,
                 textureSize: Size
    ): List<Size> {
        if (coordinates.size < 2) throw Exception("coordinates should have at least 2 points")

        val l = mutableListOf<Size>()
        var next: Size
        var lastPoint = scalePoint(coordinates[0], sx, sy, frameSize, offsets, stretchedSize, textureSize)
        (1 until coordinates.size).forEach { idx ->
            next = scalePoint(coordinates[idx], sx, sy, frameSize, offsets, stretchedSize, textureSize)
            // Each segment includes both of its ends, so every interior vertex appears twice in
            // the result.
            l.addAll(
                getAllPointsFromTo(lastPoint.x, lastPoint.y, next.x, next.y)
            )
            lastPoint = next
        }
        return l
    }

    fun getAllPointsFromTo(fx: Float,
                           fy: Float,
                           tx: Float,
                           ty: Float
    ): List<Size> {
        println("DetectorUtils getAllPointsFromTo $fx, $fy, $tx, $ty")

        var x0 = fx.toInt()
        var y0 = fy.toInt()
        val x1 = tx.toInt()
        val y1 = ty.toInt()

        val points = mutableListOf<Size>()

        // dx and dy are measured between the truncated ends, so the loops below stop exactly on
        // the end pixel.
        var dx = x1 - x0
        var dy = y1 - y0

        val signX = if (dx < 0) { dx = -dx; -1 } else 1
        val signY = if (dy < 0) { dy = -dy; -1 } else 1

        val ddx = 2 * dx
        val ddy = 2 * dy

        // start point
        points.add(Size(x0.toFloat(), y0.toFloat()))

        // When dx equals dy the y-major branch runs; equal ends skip both loops and return only
        // the start point.
        if (dx > dy) {

            // The error term starts at 2*dy - dx, and because ddx is even the halving is exact.
            // For (0,0) to (3,1), e starts at -1 and the points are (0,0), (1,0), (2,1), (3,1).
            var e = ddy - ddx / 2

            while (x0 != x1) {
                if (e >= 0) {
                    y0 += signY
                    e -= ddx
                }
                // x step
                x0 += signX
                e += ddy
                points.add(Size(x0.toFloat(), y0.toFloat()))

            }
        } else {

            var e = ddx - ddy / 2

            while (y0 != y1) {
                if (e >= 0) {
                    x0 += signX
                    e -= ddy
                }

                // y step
                y0 += signY
                e += ddx
                points.add(Size(x0.toFloat(), y0.toFloat()))
            }
        }

        return points
    }
}
