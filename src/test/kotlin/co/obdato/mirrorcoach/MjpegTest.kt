/*
 * Drives the main screen's MJPEG stream feature end to end against a local MjpegServer that serves
 * two generated 64x48 JPEGs, and tests the frame parser on its own. openStream goes through the
 * stream control's dialog and submits an address. waitForStreamFrame polls the output image view
 * until it shows a bitmap 64 pixels wide, which shows that a frame from the server got through.
 * Each test gets a new server, and stop closes it afterwards.
 */
package co.obdato.mirrorcoach

import android.app.DialogFragment
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.ui.mainscene.DialogMjpeg
import co.obdato.mirrorcoach.ui.mainscene.MainActivity
import mjpeg.MjpegServer
import obdato.co.mirrorcoach.R
import obdato.co.mjpegcapture.MjpegInputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import javax.imageio.ImageIO

/** An MJPEG stream from the stand-in IP camera, through the delay. */
@RunWith(RobolectricTestRunner::class)
class MjpegTest {
    /**
     * Port 0 lets the system pick a free port, which getPort reads back to build the url.
     */
    private val server = MjpegServer(0, listOf(jpeg(64, 48), jpeg(64, 48)), 50)
    private val url = "http://127.0.0.1:${server.getPort()}/"

    @After
    fun stop() = server.close()

    /**
     * Writes a black RGB image of the given size as JPEG bytes, which gives real JPEG data with
     * known dimensions.
     */
    private fun jpeg(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out)
        return out.toByteArray()
    }

    private fun openStream(activity: MainActivity, address: String) {
        // The dialog is shown through the fragment manager, so the looper is idled before it is
        // looked up by its tag.
        activity.findViewById<View>(R.id.controlsStream).performClick()
        AppHost.idle()
        val dialog = activity.fragmentManager.findFragmentByTag(DialogMjpeg.TAG) as DialogFragment
        dialog.view!!.findViewById<EditText>(R.id.dialogMjpegEditText).setText(address)
        dialog.view!!.findViewById<Button>(R.id.dialogMjpegOK).performClick()
    }

    /**
     * The width 64 matches only the server's JPEGs, so a bitmap from any other source does not end
     * the wait.
     */
    private fun waitForStreamFrame(activity: MainActivity) = AppHost.waitFor("a stream frame") {
        (activity.findViewById<ImageView>(R.id.outputImageView).drawable as? BitmapDrawable)?.bitmap?.width == 64
    }

    @Test
    fun streamIsShownSavedAndLeftForTheCamera() {
        val activity = AppHost.launch().get()
        openStream(activity, url)
        waitForStreamFrame(activity)
        // A stream that produced a frame is saved as the last url.
        assertEquals(url, SharedPrefsRepo.mjpegUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.controlsRecBtn).visibility)

        activity.findViewById<View>(R.id.controlsCameraBtn).performClick()
        AppHost.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.controlsRecBtn).visibility)
        AppHost.waitFor("the camera to reopen") { activity.cameraView.cameraData != null }
    }

    @Test
    fun autoStartOpensTheSavedStream() {
        AppHost.prefs("PREFS_AUTO_START_MJPEG" to true, "PREFS_LAST_MJPEG_URL" to url)
        waitForStreamFrame(AppHost.launch().get())
    }

    @Test
    fun aStreamThatEndsOrAnUnreachableUrlGivesAnErrorToast() {
        val activity = AppHost.launch().get()
        openStream(activity, url)
        waitForStreamFrame(activity)
        // Closing the server while the stream runs cuts it off mid-stream.
        server.close()
        AppHost.waitFor("the end of the stream") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The MJPEG stream ended", ShadowToast.getTextOfLatestToast())

        // Clearing the toasts makes the wait below see only a toast shown after this point.
        ShadowToast.reset()
        // The server is closed, so the same url can no longer be reached.
        openStream(activity, url)
        AppHost.waitFor("the error toast") { ShadowToast.getTextOfLatestToast() != null }
        // Only a non-empty text is required, because the wording of a connection error is not
        // fixed here.
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun framesAreParsedWithAndWithoutContentLength() {
        val a = jpeg(32, 24)
        val b = jpeg(8, 16)
        // The first part states Content-Length and the second does not, so the parser has to find
        // where b ends by itself. Both parts put a blank line between the headers and the JPEG
        // bytes.
        val stream = ("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${a.size}\r\n\r\n").toByteArray() + a +
            "\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray() + b + "\r\n".toByteArray()
        val input = MjpegInputStream(ByteArrayInputStream(stream))
        val first = input.readMjpegFrame()
        assertArrayEquals(a, first.data)
        // The size is read from the JPEG data: 32x24 for a.
        assertEquals(32 to 24, first.width to first.height)
        val second = input.readMjpegFrame()
        assertArrayEquals(b, second.data)
        assertEquals(8 to 16, second.width to second.height)
        // Once both frames are read the input is exhausted, and a third read must throw
        // EOFException; any other result fails the test.
        try {
            input.readMjpegFrame()
            throw AssertionError("read past the end")
        } catch (expected: EOFException) {
        }
    }
}
