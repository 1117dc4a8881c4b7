/*
 * Builds PrefsListData for settings lists from camera data and values stored in SharedPrefsRepo.
 * Each list pairs display values with keys that are their own indices ("0", "1", …). It selects
 * the index of the stored value, or 0 when that value is not in the list. Camera-based builders
 * return null when the camera gives no usable data.
 */
package co.obdato.mirrorcoach.ui.settingsscene

import android.content.Intent
import android.net.Uri
import android.preference.ListPreference
import obdato.co.cameraview.dtos.CameraData
import co.obdato.mirrorcoach.enums.Renderer
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.ui.settingsscene.dtos.PrefsListData

class SettingsViewModel {

    val appVersion: String
        get() = "Sample Studio1.171"

    var emailIntent: Intent
        get() = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@samplestudio.example?subject=Regarding Video Delay Android 1.171"))
        private set(value) {}

    /**
     * Needs at least two ranges to offer a choice. The current label always comes from the stored
     * range, even when that range is not in the list.
     */
    fun cameraFpsRanges(cameraData: CameraData): PrefsListData? {
        val currentFps = SharedPrefsRepo.fpsRange
        val fpsList = cameraData.cameraExtraCharacteristics?.fpsRanges
        if (fpsList == null || fpsList.size < 2) {
            return null
        } else {
            val values = fpsList.map { formatFpsRange(it) }
            val keys = values.indices.map { "$it" }
            // findFpsIndex gives -1 when there is no match, so the first range is selected.
            val index = Math.max(0, findFpsIndex(currentFps, fpsList))
            return PrefsListData(values, keys, index, formatFpsRange(currentFps), fpsList)
        }
    }

    /**
     * Example: a width of 1280 is kept because it is 20×64, while 1900 is dropped because it is
     * not a multiple of 64.
     */
    fun cameraResolutions(cameraData: CameraData): PrefsListData? {
        val currentResolution = SharedPrefsRepo.previewSize
        // Only widths up to 1900 that are multiples of 64
        val sizes = cameraData.cameraSupportedSizes?.previewSizes?.filter { it.width <= 1900 && it.width % 64 == 0 } ?: return null

        val values = sizes.map { it.toString() }
        val keys = values.indices.map { "$it" }
        // An unmatched stored size selects index 0, but the label still shows the stored size.
        val index = Math.max(0, sizes.indexOf(currentResolution))
        return PrefsListData(values, keys, index, currentResolution.toString(), sizes)
    }

    fun cameraFocusModes(cameraData: CameraData, listPreference: ListPreference): PrefsListData? {
        val focusModes = cameraData.cameraExtraCharacteristics?.focusFormats ?: return null

        // An unknown stored mode selects index 0, so the label becomes the first mode.
        val index = Math.max(0, focusModes.indexOf(SharedPrefsRepo.focusMode))
        val keys = focusModes.indices.map { "$it" }
        return PrefsListData(focusModes, keys, index, focusModes[index], focusModes)
    }

    fun cameraRendering(): PrefsListData {
        val renderers = Renderer.renderers
        // "opengl" is left out of the shown choices, while the full list is passed as the last
        // argument.
        val filteredRenderers = renderers.filter { it != "opengl" }
        val index = Math.max(filteredRenderers.indexOf(SharedPrefsRepo.renderer.description), 0)
        val keys = filteredRenderers.indices.map { "$it" }
        return PrefsListData(filteredRenderers, keys, index, filteredRenderers[index], Renderer.renderers)
    }

    /**
     * The stored count serves directly as the index, so only 0 to 2 matches an entry; the label is
     * that number.
     */
    fun gridColumns(): PrefsListData {
        val columns = SharedPrefsRepo.gridColumns
        return PrefsListData(listOf("0", "1", "2"), listOf("0", "1", "2"), columns, columns.toString(), listOf("0", "1", "2"))
    }

    fun gridRows(): PrefsListData {
        val rows = SharedPrefsRepo.gridRows
        return PrefsListData(listOf("0", "1", "2"), listOf("0", "1", "2"), rows, rows.toString(), listOf("0", "1", "2"))
    }

    /**
     * Index 0 is the minimum and index 1 the maximum. Example: [15,30] gives "Auto FPS from 15 to
     * 30", and [30,30] gives "FPS: 30".
     */
    fun formatFpsRange(range: IntArray): String {
        val min = range[0]
        val max = range[1]
        return if (min == max) {
            "FPS: %d".format(min)
        } else {
            "Auto FPS from %d to %d".format(min, max)
        }
    }

    /**
     * Compares both ends element by element, because indexOf on IntArray would compare references,
     * not contents.
     */
    private fun findFpsIndex(range: IntArray, fpsList: List<IntArray>): Int {
        val minToMult = range[0]
        val maxToMult = range[1]

        fpsList.forEachIndexed { index, fps ->
            if (minToMult == fps[0] && maxToMult == fps[1]) {
                return index
            }
        }
        return -1
    }
}
