/*
 * A TextureView that listens to its own SurfaceTexture and turns those events into
 * CameraSurfaceListener calls, so a camera can use it the same way as CameraSurfaceView. A size
 * change becomes onSurfaceChanged, destruction becomes onSurfaceDestroyed, and frame updates reach
 * no listener.
 */
package obdato.co.cameraview.surfaces

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.TextureView
import obdato.co.cameraview.utils.Logger

class CameraTextureView(context: Context, attributeSet: AttributeSet): TextureView(context, attributeSet), CameraSurface, TextureView.SurfaceTextureListener{

    private var mCameraSurfaceListener: CameraSurfaceListener? = null
    val TAG = "CameraTextureView"

    init {
        // Registering in init means texture callbacks can fire before a listener is added; those
        // events are then only logged.
        surfaceTextureListener = this
    }

    override var surfaceHolder: SurfaceHolder
        get() = TODO("not implemented")
        set(value) {}

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        Logger.log(TAG, "onSurfaceTextureSizeChanged")
        mCameraSurfaceListener?.onSurfaceChanged(null)
    }

    /**
     * Called for every new frame, so it only logs and does not notify the listener.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
        Logger.log(TAG, "onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        Logger.log(TAG, "onSurfaceTextureSizeChanged")
        mCameraSurfaceListener?.onSurfaceDestroyed()
        // Returning true lets the TextureView release the SurfaceTexture itself after this call.
        return true
    }

    /**
     * A texture has no holder, so the listener gets null; created and changed follow each other as
     * they do for a SurfaceView.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        Logger.log(TAG, "onSurfaceTextureSizeChanged")
        mCameraSurfaceListener?.onSurfaceCreated(null)
        mCameraSurfaceListener?.onSurfaceChanged(null)
    }

    /**
     * The texture callbacks above forward to this listener.
     */
    override fun addListener(callback: CameraSurfaceListener) {
        mCameraSurfaceListener = callback
    }

}
