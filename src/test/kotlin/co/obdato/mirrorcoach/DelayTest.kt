/*
 * Runs the app through the camera api 1 path: each test starts MainActivity with chosen
 * preferences, feeds single-grey NV21 frames through the shadow camera and reads the grey of the
 * shown bitmap, so a delayed picture shows as the grey of an earlier frame. With neutral chroma
 * the greys follow 1.164 × (luma − 16): luma 60 gives 51, 200 gives 214 and 220 gives 237.
 */
package co.obdato.mirrorcoach

import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import co.obdato.mirrorcoach.enums.Renderer
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.ui.mainscene.DialogSetDelay
import co.obdato.mirrorcoach.ui.mainscene.MainActivity
import co.obdato.mirrorcoach.yuvconverters.NativeYuvConverter
import co.obdato.mirrorcoach.yuvconverters.RSScriptYuvConverter
import co.obdato.mirrorcoach.yuvconverters.YUVConverter
import com.revenuecat.purchases.Purchases
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Delay, its limit, reset, remembered delay and the info line on the bitmap path (camera api 1, native renderer). */
@RunWith(RobolectricTestRunner::class)
class DelayTest {

    private fun delayText(activity: MainActivity): String {
        // Idle first so label updates posted to the main looper have landed.
        AppHost.idle()
        return activity.findViewById<Button>(R.id.delayTimeBtn).text.toString()
    }

    private fun chooseDelay(activity: MainActivity, seconds: Int) {
        activity.findViewById<android.view.View>(R.id.controlsDelayBtn).performClick()
        AppHost.idle()
        val dialog = activity.fragmentManager.findFragmentByTag(DialogSetDelay.TAG) as DialogFragment
        // The dialog splits the delay into a whole-second picker and a tenths picker; tenths are
        // zeroed so the choice is exactly that many seconds.
        dialog.view!!.findViewById<NumberPicker>(R.id.dialogSetDelaySec).value = seconds
        dialog.view!!.findViewById<NumberPicker>(R.id.dialogSetDelayDec).value = 0
        dialog.view!!.findViewById<Button>(R.id.dialogSetDelayOK).performClick()
        AppHost.idle()
    }

    @Test
    fun touchToSetDelayShowsTheEarlierFrame() {
        val (activity, camera) = AppHost.startBitmapPath()
        val touch = activity.findViewById<Button>(R.id.touchToSetDelayBtn)

        touch.performClick()
        AppHost.idle()
        // While the delay is being recorded, frames still go out live.
        assertEquals(51, AppHost.show(activity, camera, 60))
        AppHost.idleFor(1000)
        assertTrue(touch.text.toString(), touch.text.startsWith("Setting delay"))
        // The second touch ends the recording, and its length, about one second here, becomes the
        // delay.
        touch.performClick()
        assertEquals("1.1s", delayText(activity))

        // From now on each frame shows the one fed before it: luma 200 brings back the luma 60
        // picture, luma 220 the luma 200 one.
        assertEquals(51, AppHost.show(activity, camera, 200))
        assertEquals(214, AppHost.show(activity, camera, 220))
    }

    @Test
    fun dialogDelayAndReset() {
        val (activity, camera) = AppHost.startBitmapPath()
        // The dialog opens on the stored delay, tenths included.
        SharedPrefsRepo.delayTime = 3.3
        activity.findViewById<android.view.View>(R.id.controlsDelayBtn).performClick()
        AppHost.idle()
        val dialog = activity.fragmentManager.findFragmentByTag(DialogSetDelay.TAG) as DialogFragment
        assertEquals(3, dialog.view!!.findViewById<NumberPicker>(R.id.dialogSetDelayDec).value)
        chooseDelay(activity, 2)
        AppHost.show(activity, camera, 60)
        // 2100 ms passes the two-second recording, after which the label shows the chosen delay.
        AppHost.idleFor(2100)
        assertEquals("2.0s", delayText(activity))
        assertEquals(51, AppHost.show(activity, camera, 200))

        activity.findViewById<android.view.View>(R.id.controlsResetBtn).performClick()
        assertEquals("0.0s", delayText(activity))
        assertEquals(237, AppHost.show(activity, camera, 220))
    }

    @Test
    fun dialogDelayAboveTheFreeLimitOpensThePaywallUnlessPremium() {
        val (activity, _) = AppHost.startBitmapPath()
        chooseDelay(activity, 40)
        // A 40 second choice is over the free limit, so the paywall activity is started instead.
        assertEquals(PaywallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        Purchases.sharedInstance.setEntitlementForTest("pro", true)
        // The flag is cleared so the second choice runs the paywall check again.
        activity.viewModel.isOpeningPaywall = false
        chooseDelay(activity, 40)
        // With "pro" active no activity starts, and the delay recording begins instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        AppHost.idleFor(1000)
        assertTrue(activity.findViewById<Button>(R.id.touchToSetDelayBtn).text.startsWith("Setting delay"))
    }

    @Test
    fun rememberedDelayIsAppliedOnceFramesArrive() {
        // A remembered 1.5 s delay is stored, but the first frame still comes out live.
        val (activity, camera) = AppHost.startBitmapPath("PREFS_REMEMBER_DELAY_TIME" to true, "PREFS_DELAY_TIME" to 1.5f)
        assertEquals(51, AppHost.show(activity, camera, 60))
        // 1600 ms passes the 1.5 s recording, so the next frame brings back the luma 60 picture.
        AppHost.idleFor(1600)
        assertEquals(51, AppHost.show(activity, camera, 200))
    }

    @Test
    fun infoTextShowsFpsAndProcessingTime() {
        val (activity, camera) = AppHost.startBitmapPath("PREFS_SHOW_INFO" to true)
        repeat(11) { AppHost.show(activity, camera, 100) }
        val info = activity.findViewById<TextView>(R.id.infoTV).text.toString()
        assertTrue(info, info.contains("fps:") && info.contains("processing:") && info.contains("render: native"))
    }

    @Test
    fun rendererSettingChoosesTheConverter() {
        SharedPrefsRepo.renderer = Renderer.native
        val native = YUVConverter(AppHost.app, 64, 48).yuvConverter
        assertTrue(native is NativeYuvConverter)
        // Luma 136 with neutral chroma gives 1.164 × 120 ≈ 139 on every channel.
        assertEquals(Color.rgb(139, 139, 139), native.nv21ToBitmap(AppHost.frame(136, 64, 48), 64, 48).getPixel(3, 3))
        // In place, the picture goes to the view at the frame's own size.
        val view = ImageView(AppHost.app)
        // The frame is 32 × 24 while the converter was built for 64 × 48, so pixel (31, 23) is the
        // last one of a frame-sized bitmap.
        native.nv21ToBitmapInPlace(AppHost.frame(136, 32, 24), view, 32, 24)
        AppHost.idle()
        assertEquals(Color.rgb(139, 139, 139), (view.drawable as BitmapDrawable).bitmap.getPixel(31, 23))
        // The host runs RenderScript's calls without computing pixels, so only the bitmap is checked.
        SharedPrefsRepo.renderer = Renderer.rs
        val rs = YUVConverter(AppHost.app, 64, 48).yuvConverter
        assertTrue(rs is RSScriptYuvConverter)
        assertEquals(64, rs.nv21ToBitmap(AppHost.frame(136, 64, 48), 64, 48).width)
    }
}
