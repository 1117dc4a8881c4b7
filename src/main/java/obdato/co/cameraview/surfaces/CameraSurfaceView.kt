/*
 * A SurfaceView that registers itself as its holder's callback and forwards each created, changed
 * and destroyed event to one CameraSurfaceListener. Events that arrive before a listener is added
 * are only logged.
 */
package obdato.co.cameraview.surfaces

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import obdato.co.cameraview.utils.Logger

class CameraSurfaceView(context: Context, attributeSet: AttributeSet?) : SurfaceView(context, attributeSet), SurfaceHolder.Callback, CameraSurface {
    private var mListener: CameraSurfaceListener? = null
    private val TAG: String = "CameraSurfaceView"

    init {
        Logger.log(TAG,"init $width")
        holder.addCallback(this)
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    /**
     * The setter ignores its value, so this always returns the view's own holder.
     */
    override var surfaceHolder: SurfaceHolder
        get() = holder
        set(_) {}

    /**
     * Replaces any earlier listener; only the latest one receives events.
     */
    override fun addListener(callback: CameraSurfaceListener) {
        Logger.log(TAG, "addListener")
        mListener = callback
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        mListener?.onSurfaceChanged(holder)
        Logger.log(TAG, "onSurfaceChanged")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        Logger.log(TAG, "onSurfaceDestroyed")
        mListener?.onSurfaceDestroyed()
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        mListener?.onSurfaceCreated(holder)
        Logger.log(TAG, "surfaceCreated")
    }

}
