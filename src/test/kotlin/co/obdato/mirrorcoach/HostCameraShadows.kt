package co.obdato.mirrorcoach

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCameraMetadata

/**
 * The host's camera characteristics. Robolectric's own shadow can't answer CameraMetadata.getKeys
 * (its shadow is not a ShadowCameraMetadata), which the camera2 wrapper calls; this one can.
 */
@Implements(CameraCharacteristics::class)
class HostCameraCharacteristics : ShadowCameraMetadata<CameraCharacteristics.Key<*>>() {
    /**
     * Only values stored through set are returned; a key never set reads back as null.
     */
    private val values = mutableMapOf<CameraCharacteristics.Key<*>, Any?>()

    fun <T> set(key: CameraCharacteristics.Key<T>, value: T) {
        values[key] = value
    }

    /**
     * set stores only a value of the key's own type T, so the cast back to T holds.
     */
    @Suppress("UNCHECKED_CAST")
    @Implementation
    protected fun <T> get(key: CameraCharacteristics.Key<T>): T? = values[key] as T?
}

/**
 * The host's camera device: a null handler means the calling thread's looper, as on a device;
 * Robolectric's own shadow needs a handler.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class HostCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
        // A thread without a looper falls back to the main looper instead of failing.
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper()))
    }
}

/** The host's capture session: stopping and aborting captures succeed, as on a device. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class HostCaptureSession : ShadowCameraCaptureSessionImpl() {
    /**
     * Empty bodies: nothing is queued on the host, so there is nothing to stop or abort.
     */
    @Implementation
    protected fun stopRepeating() {}

    @Implementation
    protected fun abortCaptures() {}
}
