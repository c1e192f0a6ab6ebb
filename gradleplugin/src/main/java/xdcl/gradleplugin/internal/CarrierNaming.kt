package xdcl.gradleplugin.internal

/**
 * Owns every carrier-naming convention. Carrier stubs live in [PACKAGE] regardless of the authored pluginId.
 */
object CarrierNaming {

  /** The single package every carrier stub is emitted under. */
  const val PACKAGE: String = "xdcl.generated.plugins"

  /** Fully qualified name for the carrier stub for [pluginId]. */
  fun carrierFqn(pluginId: String): String = "$PACKAGE.${carrierSimpleName(pluginId)}"

  /**
   * Simple class name for [pluginId]. Mechanical PascalCase of the segments separated by `.`, `-` or `_`, plus a
   * `Plugin` suffix.
   */
  fun carrierSimpleName(pluginId: String): String = buildString {
    // For example, `com.example.my_plugin` gives `ComExampleMyPluginPlugin`. Ids differing only in
    // separators, such as `a-b` and `a.b`, give the same name.
    for (seg in pluginId.split('.', '-', '_')) {
      // Doubled or edge separators yield empty segments, which are skipped.
      if (seg.isEmpty()) continue
      append(seg[0].uppercaseChar())
      // The rest of the segment keeps its original case.
      append(seg.substring(1))
    }
    append("Plugin")
  }
}
