package co.obdato.mirrorcoach.ui.settingsscene.dtos

/*
    Helper Data class to show and hide
    dynamically lists preferences
 */
data class PrefsListData( val entries: List<String>,
                          val entryValues: List<String>,
                          val index: Int,
                          val summary: String,
                          val entriesNotFormatted: List<Any>)
