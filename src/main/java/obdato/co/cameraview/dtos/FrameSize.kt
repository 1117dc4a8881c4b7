/*
 * Width and height pair with its pixel area, computed once at construction.
 */
package obdato.co.cameraview.dtos

data class FrameSize(val width: Int, val height: Int) {
    var area = width * height

    override fun toString(): String {
        return "$width x $height"
    }
}
