/*
 * Robolectric tests of the settings screen and of how stored settings act on the main screen. Most
 * tests launch the main activity through AppHost. They drive preferences by calling their change
 * and click listeners directly, then read the results back from SharedPrefsRepo. openSettings
 * reaches the settings screen as a user would: it waits until the activity reports cameraData,
 * clicks the settings button and replays the intent that click started. Other tests cover the
 * menu's auto-hide timing, accelerometer-driven rotation, orientation reports and
 * SettingsViewModel's list building.
 */
package co.obdato.mirrorcoach

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.view.View
import android.widget.TextView
import co.obdato.mirrorcoach.application.OrientationChangeListener
import co.obdato.mirrorcoach.enums.Renderer
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.ui.mainscene.DialogSetDelay
import co.obdato.mirrorcoach.ui.settingsscene.SettingsActivity
import co.obdato.mirrorcoach.ui.settingsscene.SettingsViewModel
import com.revenuecat.purchases.Purchases
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraExtraCharacteristics
import obdato.co.cameraview.dtos.CameraSupportedSizes
import obdato.co.cameraview.dtos.FrameSize
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** Settings, the auto-hiding menu and screen orientation. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Returns the PreferenceFragment that SettingsActivity places in android.R.id.content; the
     * class-name check fails the test early if the settings button starts any other activity.
     */
    private fun openSettings(): PreferenceFragment {
        val main = AppHost.launch().get()
        AppHost.waitFor("the camera to open") { main.cameraData != null }
        main.findViewById<View>(R.id.controlsSettingsBtn).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // The recorded intent is replayed into a new SettingsActivity, since Robolectric only
        // records activities started by another activity instead of launching them.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        return settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
    }

    @Test
    fun everyPreferenceShowsAndStoresItsValue() {
        SharedPrefsRepo.showInfo = true
        val fragment = openSettings()
        // The cast to T is unchecked, so a preference of the wrong type fails only where the
        // result is used as that type.
        fun <T : Preference> pref(key: String) = fragment.findPreference(key) as T
        // Calls the preference's change listener directly, without its dialog, and requires it to
        // accept the value; unlike pick below, it never writes the preference's own value.
        fun choose(key: String, value: Any) = assertTrue(pref<Preference>(key).onPreferenceChangeListener.onPreferenceChange(pref(key), value))

        val switches = mapOf(
            "pref_touch_to_set" to { SharedPrefsRepo.touchScreenDelay }, "pref_remember_delay" to { SharedPrefsRepo.rememberDelay },
            "pref_start_mjpeg" to { SharedPrefsRepo.autoStartMjpeg }, "pref_show_info" to { SharedPrefsRepo.showInfo },
            "pref_record_buffer" to { SharedPrefsRepo.recordBuffer }, "pref_auto_hide_menu" to { SharedPrefsRepo.autoHideMenu })
        // Each starting value is read from SharedPrefsRepo, so the loop holds for any start: with
        // autoHideMenu true the switch must show checked, and choosing false must store false.
        for ((key, stored) in switches) {
            val before = stored()
            assertEquals(key, before, pref<SwitchPreference>(key).isChecked)
            choose(key, !before)
            assertEquals(key, !before, stored())
        }
        choose("pref_countdown", false)
        assertFalse(SharedPrefsRepo.countDown)

        // Camera lists come from the open camera.
        val resolutions = pref<ListPreference>("pref_camera_resolutions")
        assertArrayEquals(arrayOf("640 x 480", "1280 x 720"), resolutions.entries.map { it.toString() }.toTypedArray())
        // Entry values are list indexes: "1" picks the second entry, 1280 x 720, which the next
        // line expects stored.
        choose("pref_camera_resolutions", "1")
        assertEquals(FrameSize(1280, 720), SharedPrefsRepo.previewSize)
        assertArrayEquals(arrayOf("off", "auto", "continuous video", "continuous picture"),
            pref<ListPreference>("pref_camera_focus_modes").entries.map { it.toString() }.toTypedArray())
        choose("pref_camera_focus_modes", "1")
        assertEquals("auto", SharedPrefsRepo.focusMode)
        assertEquals("Auto FPS from 15 to 30", pref<ListPreference>("pref_camera_fps").entries[0])
        // Entry 0 is the automatic 15 to 30 range; value "1" stores a fixed range of 30 to 30.
        choose("pref_camera_fps", "1")
        assertArrayEquals(intArrayOf(30, 30), SharedPrefsRepo.fpsRange)

        assertArrayEquals(arrayOf("native", "rs"), pref<ListPreference>("pref_camera_render_modes").entries.map { it.toString() }.toTypedArray())
        choose("pref_camera_render_modes", "0")
        assertEquals(Renderer.native, SharedPrefsRepo.renderer)

        // The API switch starts checked; unchecking it stores API 1, and the listener rewrites the
        // summary to match.
        val api = pref<SwitchPreference>("pref_api_version")
        assertTrue(api.isChecked)
        choose("pref_api_version", false)
        assertEquals(1, SharedPrefsRepo.api)
        assertEquals("Camera API 1: bitmap frames", api.summary)

        // Grid: at least one of columns and rows stays above zero. A list stores a pick only when
        // its listener accepts it, as the list dialog does.
        fun pick(key: String, value: String) =
            pref<ListPreference>(key).let { if (it.onPreferenceChangeListener.onPreferenceChange(it, value)) it.value = value }
        pick("pref_grid_columns", "0")
        assertEquals(0, SharedPrefsRepo.gridColumns)
        // Columns are already 0, so a pick of 0 rows ends as 1 row, both stored and shown in the
        // list, and the grid keeps at least one cell.
        pick("pref_grid_rows", "0")
        assertEquals(1, SharedPrefsRepo.gridRows)
        assertEquals("1", pref<ListPreference>("pref_grid_rows").value)
        pick("pref_grid_rows", "2")
        assertEquals(2, SharedPrefsRepo.gridRows)

        assertEquals(Intent.ACTION_VIEW, pref<Preference>("pref_email").intent.action)
        assertTrue(pref<Preference>("pref_email").intent.data.toString().startsWith("mailto:"))
        // No entitlement is granted here, so the free privacy entry and the upgrade entry show and
        // the pro entry is absent.
        assertNull(fragment.findPreference("pref_privacy_pro"))
        assertTrue(fragment.findPreference("pref_privacy_free") != null)
        assertTrue(fragment.findPreference("pref_upgrade") != null)
        // Rating goes through a click listener rather than a preference intent; the activity it
        // starts must name the app package in its data.
        pref<Preference>("pref_rate").onPreferenceClickListener.onPreferenceClick(pref("pref_rate"))
        assertTrue(shadowOf(fragment.activity).nextStartedActivity.data.toString().contains("obdato.co.mirrorcoach"))
    }

    @Test
    fun changesTakeEffectOnTheMainScreen() {
        val controller = AppHost.launch()
        val info = controller.get().findViewById<TextView>(R.id.infoTV)
        // The info text starts hidden; the new showInfo value is expected to show only after a
        // pause and resume.
        assertEquals(View.GONE, info.visibility)
        SharedPrefsRepo.showInfo = true
        controller.pause().resume()
        assertEquals(View.VISIBLE, info.visibility)
    }

    @Test
    fun upgradeEntryIsGoneForPremiumUsers() {
        // SettingsActivity is built directly, without the main screen, after registering cameras
        // and granting "pro" through the stub's test hook.
        AppHost.registerCameras()
        Purchases.sharedInstance.setEntitlementForTest("pro", true)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        assertNull(fragment.findPreference("pref_upgrade"))
    }

    @Test
    fun menuFoldsThreeSecondsAfterTheLastTapWhenAutoHideIsOn() {
        val controller = AppHost.launch()
        val activity = controller.get()
        val reset = activity.findViewById<View>(R.id.controlsResetBtn)
        val menu = activity.findViewById<View>(R.id.controlsMenu)
        reset.performClick()
        // One tap, then 2000 ms with the buttons still shown and 1100 ms more, 3100 in all, with
        // them gone, bracketing three seconds; the menu button stays, and tapping it brings them
        // back.
        AppHost.idleFor(2000)
        assertEquals(View.VISIBLE, reset.visibility)
        AppHost.idleFor(1100)
        assertEquals(View.GONE, reset.visibility)
        assertEquals(View.VISIBLE, menu.visibility)
        menu.performClick()
        assertEquals(View.VISIBLE, reset.visibility)

        SharedPrefsRepo.autoHideMenu = false
        // The auto-hide change applies after pause and resume; after that, 5000 ms pass and the
        // buttons still show.
        controller.pause().resume()
        menu.performClick()
        AppHost.idleFor(5000)
        assertEquals(View.VISIBLE, reset.visibility)
    }

    @Test
    fun buttonsAndDialogsTurnWithTheDevice() {
        val sensors = AppHost.app.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Taken before launch, this count is the baseline for the check after destroy.
        val listening = shadowOf(sensors).listeners.size
        val controller = AppHost.launch()
        val activity = controller.get()
        // Sends one accelerometer sample with the given x and y and z at 0, then advances the
        // clock 400 ms before any check.
        fun tilt(x: Float, y: Float) {
            val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())
            AppHost.idleFor(400)
        }
        // Gravity of -9.8 on x must turn all four listed controls to 180 degrees; later, -9.8 on y
        // turns the delay dialog, opened after the first tilt, to 90.
        tilt(-9.8f, 0f)
        for (id in listOf(R.id.controlsMenu, R.id.controlsRecBtn, R.id.touchToSetDelayBtn, R.id.sliderBtn)) {
            assertEquals(180f, activity.findViewById<View>(id).rotation)
        }
        activity.findViewById<View>(R.id.controlsDelayBtn).performClick()
        AppHost.idle()
        val dialog = activity.fragmentManager.findFragmentByTag(DialogSetDelay.TAG) as android.app.DialogFragment
        tilt(0f, -9.8f)
        assertEquals(90f, dialog.view!!.findViewById<View>(R.id.dialogSetDelayRoot).rotation)
        // A closed screen leaves no orientation listener behind.
        controller.pause().stop().destroy()
        assertEquals(listening, shadowOf(sensors).listeners.size)
    }

    @Test
    fun orientationBuckets() {
        val reported = mutableListOf<Float>()
        val listener = OrientationChangeListener(AppHost.app) { rotation, _ -> reported.add(rotation) }
        // Ten readings must yield exactly these six rotations in order, so not every reading is
        // reported.
        for (degrees in listOf(10, 20, 45, 90, 100, 180, 270, 340, 135, 340)) listener.onOrientationChanged(degrees)
        assertEquals(listOf(270f, 180f, 90f, 0f, 270f, 270f), reported)
    }

    @Test
    fun settingsListsAndPreferenceRules() {
        val model = SettingsViewModel()
        // Four sizes, one fps range and two focus modes go in; only 640 x 480 and 1280 x 720 come
        // back as resolution entries, with their indexes as string values and the first selected.
        val sizes = listOf(FrameSize(640, 480), FrameSize(1920, 1080), FrameSize(1000, 600), FrameSize(1280, 720))
        val data = CameraData(null, CameraSupportedSizes(sizes, null, null),
            CameraExtraCharacteristics(listOf(intArrayOf(15, 30)), listOf("off", "auto")))
        assertNull(model.cameraFpsRanges(data))
        val resolutions = model.cameraResolutions(data)!!
        assertEquals(listOf("640 x 480", "1280 x 720"), resolutions.entries)
        assertEquals(listOf("0", "1"), resolutions.entryValues)
        assertEquals(0, resolutions.index)
        assertEquals(listOf("native", "rs"), model.cameraRendering().entries)
        assertEquals(1, model.cameraRendering().index)
        assertEquals("FPS: 30", model.formatFpsRange(intArrayOf(30, 30)))

        SharedPrefsRepo.compressedFrames = true
        // Setting API 1 turns compressedFrames back to false, and experimentalDelay also reads
        // false after being set true.
        SharedPrefsRepo.api = 1
        assertFalse(SharedPrefsRepo.compressedFrames)
        SharedPrefsRepo.experimentalDelay = true
        assertFalse(SharedPrefsRepo.experimentalDelay)
    }
}
