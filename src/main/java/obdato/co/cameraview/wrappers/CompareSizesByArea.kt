package obdato.co.cameraview.wrappers

import android.util.Size

/**
 * Orders sizes by their area; the product is taken as a Long so large sizes can't overflow.
 */
class CompareSizesByArea : Comparator<Size> {
    /**
     * Only the sign is returned: 1280x720 against 640x480 gives 1, and equal areas give 0.
     */
    override fun compare(lhs: Size, rhs: Size): Int =
        java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
}
