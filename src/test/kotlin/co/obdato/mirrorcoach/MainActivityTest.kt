package co.obdato.mirrorcoach

import android.Manifest
import android.view.View
import org.robolectric.RuntimeEnvironment
import co.obdato.mirrorcoach.ui.mainscene.MainActivity
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.cameraView, R.id.controlsView, R.id.sliderView, R.id.delayAndSlowmotionControls, R.id.bannerContainer)) {
            assertNotNull(activity.findViewById<View>(id))
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bannerBtn).visibility)
    }
}
