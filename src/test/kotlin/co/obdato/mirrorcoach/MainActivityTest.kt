package co.obdato.mirrorcoach

import android.view.View
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsMainScreenAndOpensTheSavedCamera() {
        SharedPrefsRepo.cameraDirection = CameraDirection.back
        val activity = AppHost.launch().get()
        for (id in listOf(R.id.cameraView, R.id.controlsView, R.id.sliderView, R.id.delayAndSlowmotionControls, R.id.bannerContainer)) {
            assertNotNull(activity.findViewById<View>(id))
        }
        AppHost.waitFor("the camera to open") { activity.cameraData != null }
        assertEquals(2, activity.cameraData!!.api)
        assertEquals(CameraDirection.back, activity.cameraData!!.direction)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.decoderTexture).visibility)
    }
}
