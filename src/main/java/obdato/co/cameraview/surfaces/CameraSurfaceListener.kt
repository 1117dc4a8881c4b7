/*
 * Lifecycle events of a preview surface, passed from the view to whoever registered.
 */
package obdato.co.cameraview.surfaces

import android.view.SurfaceHolder

interface CameraSurfaceListener {
    fun onSurfaceChanged(surfaceHolder: SurfaceHolder?)
    fun onSurfaceCreated(surfaceHolder: SurfaceHolder?)
    fun onSurfaceDestroyed()
}
