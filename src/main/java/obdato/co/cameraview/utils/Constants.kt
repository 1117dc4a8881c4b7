/*
 * Shared defaults for camera setup, plus the request code and permission list used for runtime
 * permission requests.
 */
package obdato.co.cameraview.utils

import android.Manifest

object Constants {
    val DEFAULT_API = 1
    val DEFAULT_WIDTH = 800
    val DEFAULT_HEIGHT = 600
    val DEFAULT_SURFACE = "textureview"
    val REQUEST_VIDEO_PERMISSIONS = 1
    val VIDEO_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)


}
