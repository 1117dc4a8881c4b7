/*
 * Builds the app's settings screen from an XML preference resource and ties each entry to a value
 * kept in SharedPrefsRepo. onCreate inflates the resource, creates a SettingsViewModel, then runs
 * a fixed series of init steps. Each step finds a preference by key, fills in its current state
 * (for lists: entries, values, selected index and summary from a PrefsListData), and installs a
 * change listener that writes the new value back. Entries that don't apply are removed from their
 * parent group, and switching the camera API version reruns the camera setup.
 */
package co.obdato.mirrorcoach.ui.settingsscene

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.preference.SwitchPreference
import android.util.Log

import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.FrameSize
import obdato.co.mirrorcoach.BuildConfig
import obdato.co.mirrorcoach.R

import co.obdato.mirrorcoach.application.VideoDelay
import co.obdato.mirrorcoach.enums.Renderer
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.ui.settingsscene.dtos.PrefsListData

class SettingsFragment: PreferenceFragment() {

	private val TAG = "SettingsFragment"

	/**
	 * Total-RAM threshold for initExperimentalDelay; below it, or when RAM is unknown, the
	 * experimental delay switch is removed.
	 */
	private val minRam =  200_000_000L
 	lateinit var viewModel: SettingsViewModel

	/**
	 * The resource must be added before any findPreference call, and viewModel must be assigned
	 * before the init steps, since several of them read the lateinit field.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		addPreferencesFromResource(R.xml.pref_general)
		viewModel = SettingsViewModel()
		initApiSwitch()
		initCameraData()
		initTouchScreenDelay()
		initEmail()
		initAppVersion()
		initCountdown()
		initRememberDelay()
		initRenderer()
		initAutoStartMjpeg()
		initShowInfoSwitch()
		initPrivacyPolicy()
		initGridView()
		initRecordBuffer()
		initAutoHideMenu()
		initRateApp()
		initUpgradeToPro()
	}
	/**
	 * isPremium answers through a callback, so the removal may happen after onCreate returns; if
	 * the misc entry isn't a PreferenceCategory, the safe cast gives null and nothing is removed.
	 */
	private fun initUpgradeToPro() {
		val upgrade = preferenceManager.findPreference("pref_upgrade")
		val miscPref = preferenceManager.findPreference("pref_category_misc")
		val category = miscPref as? PreferenceCategory
		VideoDelay.instance.isPremium { isPremium ->
			if (isPremium) category?.removePreference(upgrade)
		}
	}

	/**
	 * Same switch pattern as the others: the state is shown from the repo, the listener saves the
	 * new Boolean and returns true so the switch also keeps it.
	 */
	private fun initRecordBuffer() {
		val switchPref = preferenceManager.findPreference("pref_record_buffer") as SwitchPreference
		switchPref.isChecked = SharedPrefsRepo.recordBuffer
		switchPref.setOnPreferenceChangeListener { _, newValue ->
			SharedPrefsRepo.recordBuffer = newValue as Boolean
			true
		}
	}
	private fun initAutoHideMenu() {
		val switchPref = preferenceManager.findPreference("pref_auto_hide_menu") as SwitchPreference
		switchPref.isChecked = SharedPrefsRepo.autoHideMenu
		switchPref.setOnPreferenceChangeListener { _, newValue ->
			SharedPrefsRepo.autoHideMenu = newValue as Boolean
			true
		}
	}

	private fun initExperimentalDelay() {
		val switchPref = preferenceManager.findPreference("pref_experimental_delay") as SwitchPreference
		val totalRam = VideoDelay.instance.memoryInfo.deviceTotalRam
		// Unknown RAM counts as 0, so it also removes the switch; for example, 150_000_000 is
		// below 200_000_000 and the method returns before any listener is set.
		if ((totalRam ?: 0L) < minRam) {


			val advanced = findPreference("pref_category_advanced") as PreferenceCategory
			advanced.removePreference(switchPref)
			return
		}
		switchPref.isChecked = SharedPrefsRepo.experimentalDelay
		switchPref.setOnPreferenceChangeListener { _, newValue ->
			SharedPrefsRepo.experimentalDelay = newValue as Boolean
			true
		}
	}


	/**
	 * Columns and rows are filled the same way from the view model, and each listener checks the
	 * other's stored value so that both can never be zero together.
	 */
	private fun initGridView(){
		val pref = preferenceManager.findPreference("pref_grid_columns") as ListPreference
		val rows = preferenceManager.findPreference("pref_grid_rows") as ListPreference

		val list = viewModel.gridColumns()
		val rowsList = viewModel.gridRows()
		pref.entryValues = list.entryValues.toTypedArray()
		pref.entries = list.entries.toTypedArray()
		// The index is a position in entryValues, not a value.
		pref.setValueIndex(list.index)
		pref.summary = list.summary

		rows.entryValues = rowsList.entryValues.toTypedArray()
		rows.entries = rowsList.entries.toTypedArray()
		rows.setValueIndex(rowsList.index)
		rows.summary = rowsList.summary

		pref.setOnPreferenceChangeListener { preference, newValue ->
			var int = newValue.toString().toInt()
			preference as ListPreference
			// At least one of columns and rows has to be non-zero
			if (int == 0 && SharedPrefsRepo.gridRows == 0) int = 1
			// The coerced value is set here, and false is returned so the preference does not store
			// the tapped value over it.
			preference.setValueIndex(int)
			preference.summary = int.toString()
			SharedPrefsRepo.gridColumns = int
			return@setOnPreferenceChangeListener false
		}
		rows.setOnPreferenceChangeListener { preference, newValue ->
			var int = newValue.toString().toInt()
			preference as ListPreference
			// Mirror of the columns check: 0 rows with 0 stored columns becomes 1.
			if (int == 0 && SharedPrefsRepo.gridColumns == 0) int = 1
			preference.setValueIndex(int)
			preference.summary = int.toString()
			SharedPrefsRepo.gridRows = int
			return@setOnPreferenceChangeListener false
		}

	}
	private fun initAppVersion() {
		val pref = preferenceManager.findPreference("pref_app_version")
		pref?.title = viewModel.appVersion
	}
	/**
	 * A null list from the view model means no renderer choice is offered, so the entry is removed
	 * from the main screen.
	 */
	private fun initRenderer() {
		val pref = preferenceManager.findPreference("pref_camera_render_modes") as ListPreference
		val category = preferenceManager.findPreference("pref_settings_main") as PreferenceScreen
		val list = viewModel.cameraRendering()
		if (list == null) {
			category.removePreference(pref)
			return
		}
		pref.entryValues = list.entryValues.toTypedArray()
		pref.entries = list.entries.toTypedArray()
		pref.setValueIndex(list.index)
		pref.summary = list.summary
		pref.setOnPreferenceChangeListener { p, newValue ->
			val int = newValue.toString().toInt()
			// The new value is a position into entriesNotFormatted, whose raw string is parsed
			// into a Renderer and also shown as the summary.
			val string = list.entriesNotFormatted[int] as String
			SharedPrefsRepo.renderer = Renderer.fromString(string)
			p.summary = string
			true
		}
	}
	private fun initEmail() {
		val pref = preferenceManager.findPreference("pref_email")
		pref?.intent = viewModel.emailIntent
	}
	private fun initTouchScreenDelay() {
		val pref = preferenceManager.findPreference("pref_touch_to_set") as SwitchPreference
		pref.isChecked = SharedPrefsRepo.touchScreenDelay
		pref.setOnPreferenceChangeListener { _, newValue->
			SharedPrefsRepo.touchScreenDelay = newValue as Boolean
			true
		}
	}
	/**
	 * Without camera data the resolution, focus and FPS entries keep whatever the XML resource
	 * gives them and get no listeners.
	 */
	private fun initCameraData() {
		SharedPrefsRepo.cameraDirection
		val data = VideoDelay.instance.cameraDataRepo.data
		data?.let {
			Log.d(TAG, it.toString())
			initResolutions(it)
			initFocusModes(it)
			initFps(it)
		}

	}
	private fun initAutoStartMjpeg() {
		val pref = preferenceManager.findPreference("pref_start_mjpeg") as SwitchPreference
		pref.isChecked = SharedPrefsRepo.autoStartMjpeg
		pref.setOnPreferenceChangeListener { _, newValue->
			SharedPrefsRepo.autoStartMjpeg = newValue as Boolean
			true
		}
	}
	/**
	 * A null result removes the focus entry from the camera group; otherwise the picked position
	 * selects the raw mode string that is stored and shown.
	 */
	private fun initFocusModes(cameraData: CameraData) {
		val category = preferenceManager.findPreference("pref_category_camera") as PreferenceCategory
		val pref = preferenceManager.findPreference("pref_camera_focus_modes") as ListPreference
		val modes = viewModel.cameraFocusModes(cameraData, pref)
		if (modes == null) {
			category.removePreference(pref)
			return
		}

		pref.entries = modes.entries.toTypedArray()
		pref.entryValues = modes.entryValues.toTypedArray()
		pref.setValueIndex(modes.index)
		pref.summary = modes.summary
		pref.setOnPreferenceChangeListener { preference, newValue ->
			val int = (newValue as String).toInt()
			val string = modes.entriesNotFormatted[int] as String
			SharedPrefsRepo.focusMode = string
			preference.summary = string
			true
		}

	}
	private fun initRememberDelay() {
		val pref = preferenceManager.findPreference("pref_remember_delay") as SwitchPreference
		pref.isChecked = SharedPrefsRepo.rememberDelay
		pref.setOnPreferenceChangeListener { _, newValue->
			SharedPrefsRepo.rememberDelay = newValue as Boolean
			true
		}
	}
	/**
	 * Unlike the other switches, its checked state is not set from the repo here, so the shown
	 * state comes from the preference's own stored value.
	 */
	private fun initCountdown() {
		val pref = preferenceManager.findPreference("pref_countdown") as SwitchPreference
		pref.setOnPreferenceChangeListener { _, newValue->
			SharedPrefsRepo.countDown = newValue as Boolean
			true
		}

	}
	private fun initShowInfoSwitch() {
		val pref = preferenceManager.findPreference("pref_show_info") as SwitchPreference
		pref.isChecked = SharedPrefsRepo.showInfo
		pref.setOnPreferenceChangeListener { _, newValue->
			SharedPrefsRepo.showInfo = newValue as Boolean
			true
		}
	}
	/**
	 * The store-scheme URI is tried first; when no activity handles it, the
	 * ActivityNotFoundException falls back to the web page for the same package.
	 */
	private fun initRateApp() {
		val pref = preferenceManager.findPreference("pref_rate") as Preference
		val appPackageName: String = "obdato.co.mirrorcoach"
		pref.setOnPreferenceClickListener {
			try {
				startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
			} catch (anfe: ActivityNotFoundException) {
				startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
			}
			// Returning true marks the click as handled.
			return@setOnPreferenceClickListener true
		}
	}
	/**
	 * A null list removes the FPS entry; the summary is a fixed hint and is not changed when a
	 * range is picked.
	 */
	private fun initFps(cameraData: CameraData) {
		val list = viewModel.cameraFpsRanges(cameraData)
		val pref = preferenceManager.findPreference("pref_camera_fps") as ListPreference
		val category = preferenceManager.findPreference("pref_category_camera") as PreferenceCategory
		if (list == null) {
			category.removePreference(pref)
			return
		}
		pref.entries = list.entries.toTypedArray()
		pref.entryValues = list.entryValues.toTypedArray()
		pref.setValueIndex(list.index)
		pref.summary = "The higher frame rate the shorter available delay time and darker preview"

		pref.setOnPreferenceChangeListener { preference, newValue ->
			val int = (newValue as String).toInt()
			// The picked position selects an IntArray range, which is stored as is.
			val intArray = list.entriesNotFormatted[int] as IntArray
			SharedPrefsRepo.fpsRange = intArray
			true
		}

	}
	/**
	 * Unlike focus and FPS, a null list leaves the resolution entry in place with its XML defaults
	 * instead of removing it.
	 */
	private fun initResolutions(cameraData: CameraData) {
		val list: PrefsListData ?= viewModel.cameraResolutions(cameraData)
		val pref = findPreference("pref_camera_resolutions") as ListPreference
		if (list == null) return
		pref.entries = list.entries.toTypedArray()
		pref.entryValues = list.entryValues.toTypedArray()
		pref.setValueIndex(list.index)
		pref.summary = "${list.summary}, Larger resolution, shorter delay time!"
		pref.setOnPreferenceChangeListener { preference, newValue ->
			val int = newValue.toString().toInt()
			// The chosen position selects a FrameSize, which is saved as the preview size and
			// shown in the summary with the same hint.
			val frameSize = list.entriesNotFormatted[int] as FrameSize
			SharedPrefsRepo.previewSize = frameSize
			preference.summary = "$frameSize, Larger resolution, shorter delay time!"
			true
		}
	}





	private fun initPrivacyPolicy() {
		val category = preferenceManager.findPreference("pref_settings_main") as PreferenceScreen
		val free = preferenceManager.findPreference("pref_privacy_free") as Preference
		val pro = preferenceManager.findPreference("pref_privacy_pro") as Preference
		// The free edition drops the pro policy entry, and the pro edition the free one
		val remove = if (BuildConfig.FLAVOR == "free") pro else free
		category.removePreference(remove)

	}
	/**
	 * The stored api is 1 or 2, and the switch is checked for 2.
	 */
	private fun initApiSwitch() {
		val category = findPreference("pref_category_advanced") as PreferenceScreen
		val pref = preferenceManager.findPreference("pref_api_version") as SwitchPreference
		/* The switch is hidden below API 23 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			// Removal only detaches the switch; the value, summary and listener below are still
			// set on the detached object.
			category.removePreference(pref)

		/* Setting values */
		val api = SharedPrefsRepo.api
		pref.isChecked = api == 2
		pref.summary =  if (api == 2) VideoDelay.instance.applicationContext.getString(R.string.pref_api_version_summary_2)
						else VideoDelay.instance.applicationContext.getString(R.string.pref_api_version_summary_1)
		/* Setting Listener */
		pref.setOnPreferenceChangeListener{ _, newValue ->
			val boolean = newValue as Boolean
			// Checked maps to 2 and unchecked to 1, matching how the initial state is read above.
			SharedPrefsRepo.api = if (boolean) 2 else 1
			pref.summary =  if (boolean) VideoDelay.instance.applicationContext.getString(R.string.pref_api_version_summary_2)
							else VideoDelay.instance.applicationContext.getString(R.string.pref_api_version_summary_1)
			// Rebuilds the camera-dependent lists from what the camera data repo holds at this
			// point.
			initCameraData()
			return@setOnPreferenceChangeListener true
		}
		return
	}


}
