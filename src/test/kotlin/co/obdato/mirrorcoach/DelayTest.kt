package co.obdato.mirrorcoach

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import co.obdato.mirrorcoach.ui.mainscene.MainActivity
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DelayTest {

    private fun shownLuma(activity: MainActivity): Int {
        val bitmap = (activity.findViewById<ImageView>(R.id.outputImageView).drawable as BitmapDrawable).bitmap
        return Color.green(bitmap.getPixel(10, 10))
    }

    @Test
    fun touchToSetDelayShowsTheEarlierFrame() {
        AppHost.prefs("PREFS_API" to 1, "PREFS_RENDERER" to "native")
        val activity = AppHost.launch().get()
        val camera = AppHost.previewingCamera(activity)
        val touch = activity.findViewById<Button>(R.id.touchToSetDelayBtn)

        touch.performClick()
        AppHost.idle()
        shadowOf(camera).invokePreviewCallback(AppHost.frame(60))
        AppHost.idleFor(1000)
        touch.performClick()

        shadowOf(camera).invokePreviewCallback(AppHost.frame(200))
        AppHost.waitFor("a converted frame") { activity.findViewById<ImageView>(R.id.outputImageView).drawable is BitmapDrawable }
        assertEquals(51, shownLuma(activity))
    }
}
