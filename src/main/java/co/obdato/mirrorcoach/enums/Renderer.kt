package co.obdato.mirrorcoach.enums

/**
 * How camera frames become bitmaps; the description is what settings show and store.
 */
enum class Renderer(val description: String) {
  /**
   * Descriptions are what gets stored, so renaming one sends saved choices back to rs.
   */
  native("native"), rs("rs"), opengl("opengl");

  companion object {
    val renderers: List<String> get() = values().map { it.description }

    /** An unknown or missing name gives rs, the stored default. */
    fun fromString(name: String?): Renderer = values().firstOrNull { it.description == name } ?: rs
  }
}
