/*
 * Application class that builds process-wide services at startup. It configures purchases,
 * publishes itself as instance, creates the memory and camera helpers, and enables an orientation
 * listener that stores each reported rotation in currentOrientation.
 */
package co.obdato.mirrorcoach.application

import android.app.Application
import android.util.Log
import co.obdato.mirrorcoach.PurchasesManager
import co.obdato.mirrorcoach.repos.CameraDataRepo

class VideoDelay : Application() {
    companion object {
        lateinit var instance : VideoDelay
        val freeDelayTime = 37.6
        const val TAG = "VideoDelay"
        const val REQUEST_WRITE_EXTERNAL = 554
    }

    lateinit var memoryInfo : Memory
    lateinit var cameraDataRepo : CameraDataRepo
    private lateinit var orientationListener : OrientationChangeListener
    var currentOrientation : Int = 0
    override fun onCreate() {
        super.onCreate()
        // Runs first so that the Purchases shared instance exists before isPremium delegates to
        // it.
        PurchasesManager.initialize(this)
        instance = this
        memoryInfo = Memory()
        cameraDataRepo = CameraDataRepo()
        // currentOrientation holds the handler's degrees (0, 90, 180 or 270), not the Surface
        // constant.
        orientationListener = OrientationChangeListener(this) { rotation: Float, orientation: Int ->
            currentOrientation = rotation.toInt()
            Log.d(TAG, "currentOrientation: $currentOrientation")
        }
        orientationListener.enable()
    }

    override fun onTerminate() {
        super.onTerminate()
        orientationListener.disable()
    }

    fun isPremium(handler : (isPremium: Boolean) -> Unit){
        PurchasesManager.isPremium(handler)
    }
}
