/*
 * Something a camera preview draws on, exposing its holder and one listener.
 */
package obdato.co.cameraview.surfaces

import android.view.SurfaceHolder

interface CameraSurface {

    var surfaceHolder : SurfaceHolder
    fun addListener(callback: CameraSurfaceListener)

}
