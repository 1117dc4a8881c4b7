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

    override var surfaceHolder: SurfaceHolder
        get() = TODO("not implemented")
        set(value) {}

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        Logger.log(TAG, "onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
        Logger.log(TAG, "onSurfaceTextureSizeChanged")
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        Logger.log(TAG, "onSurfaceTextureSizeChanged")
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        Logger.log(TAG, "onSurfaceTextureSizeChanged")
    }

    /**
     * This listener is stored but none of the texture callbacks here forward to it.
     */
    override fun addListener(callback: CameraSurfaceListener) {
        mCameraSurfaceListener = callback
    }

}
