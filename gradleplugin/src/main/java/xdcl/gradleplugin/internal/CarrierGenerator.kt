package xdcl.gradleplugin.internal

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.SchemaRegistry

/**
 * Emits the per-plugin "carrier" Java stub: a `public` settings plugin class in [CarrierNaming.PACKAGE].
 *
 * The stub carries
 *  - a class-level `@PluginDefaults` carrying the plugin's default-rule property text and prefab property text
 *    side-by-side with the pluginId and dependency-on list; and
 *  - one `@BindReaction` annotation per reaction reference.
 */
object CarrierGenerator {

  /** A carrier stub: its relative source [path] and its Java [source]. */
  class Carrier(val path: String, val source: String)

  /**
   * @param pluginId the plugin's id.
   * @param config the parsed config file; its first body is the plugin body.
   * @param configSource the original `.xdcl` text the AST was parsed from.
   * @param dependsOn plugin ids emitted as the annotation's `dependsOn`, omitted when empty.
   * @param registry resolves the plugin body's default-rule and prefab properties.
   */
  fun generate(
    pluginId: String,
    config: ConfigFile,
    configSource: String,
    dependsOn: List<String>,
    registry: SchemaRegistry,
  ): Carrier {
    /**
     * Only the first body is read; with no bodies this is null and defaults and prefabs fall back
     * to the empty sentinel.
     */
    val pluginBody = config.bodies.firstOrNull()
    /**
     * Each value is later appended unescaped before `.class`, so it lands in the stub as raw Java
     * source text.
     */
    val reactions = PluginDescriptor.reactionRefs(pluginBody).map { it.value }
    val defaultsText = pluginBody?.let { defaultsListText(it, configSource, registry) } ?: ""
    val prefabsText = pluginBody?.let { prefabsMapText(it, configSource, registry) } ?: ""

    val fqn = CarrierNaming.carrierFqn(pluginId)
    val simpleName = CarrierNaming.carrierSimpleName(pluginId)
    /**
     * The simple name never contains a dot, because it is built from segments split on '.', so
     * this is always CarrierNaming.PACKAGE.
     */
    val pkg = fqn.substringBeforeLast('.')

    val sb = StringBuilder()
    sb.append("package ").append(pkg).append(";\n\n")
    // Class-level @PluginDefaults. Empty-string sentinels mean "the plugin
    // doesn't declare the property".
    sb.append("@org.gradle.api.xdcl.PluginDefaults(\n")
    sb.append("    pluginId = ").append(javaString(pluginId)).append(",\n")
    sb.append("    defaults = ").append(javaString(defaultsText)).append(",\n")
    sb.append("    prefabs = ").append(javaString(prefabsText))
    /**
     * An empty list is left out entirely rather than emitted as `dependsOn = {}`.
     */
    if (dependsOn.isNotEmpty()) {
      sb.append(",\n    dependsOn = {")
      sb.append(dependsOn.joinToString(", ") { javaString(it) })
      sb.append("}")
    }
    /**
     * Every optional element above starts with its own comma, so no trailing comma is produced.
     */
    sb.append("\n)\n")
    // One @BindReaction per reaction reference.
    for (r in reactions) {
      sb.append("@org.gradle.api.xdcl.BindReaction(").append(r).append(".class)\n")
    }
    sb.append("public class ").append(simpleName)
      .append(" implements org.gradle.api.Plugin<org.gradle.api.initialization.Settings> {\n")
    // Settings-plugin shape with an empty `apply` body.
    sb.append("    @Override\n")
    sb.append("    public void apply(org.gradle.api.initialization.Settings settings) {}\n")
    sb.append("}\n")

    /**
     * For example, pluginId `my-plugin` gives `xdcl/generated/plugins/MyPluginPlugin.java`.
     */
    val path = fqn.replace('.', '/') + ".java"
    return Carrier(path, sb.toString())
  }

  private fun defaultsListText(pluginBody: NamedBlock, source: String, registry: SchemaRegistry): String =
    quotedPropertyText(registry.defaultRuleProperty(pluginBody, PluginDescriptor.host(registry)), source)

  private fun prefabsMapText(pluginBody: NamedBlock, source: String, registry: SchemaRegistry): String =
    quotedPropertyText(registry.prefabRuleProperty(pluginBody, PluginDescriptor.host(registry)), source)

  /**
   * The property's name followed by its value's raw source text.
   *
   * EMPTY-STRING SENTINEL. Returns the empty string when [prop] is null. Renders as, e.g., `prefabs = ""` at
   * the annotation site.
   */
  private fun quotedPropertyText(prop: PropertyAssignment?, source: String): String {
    if (prop == null) return ""
    val name = prop.name.name
    // loc and endLoc are offsets into [source], so it must be the exact text the AST was parsed
    // from, or the slice is wrong or throws.
    val rhs = source.substring(prop.value.loc, prop.value.endLoc)
    // For example, a property `defaults` whose value text is `[a, b]` gives `defaults [a, b]`.
    return "$name $rhs"
  }

  /** Escape [s] as a Java string literal — content characters inside double quotes. */
  private fun javaString(s: String): String = buildString {
    append('"')
    // Only quote, backslash, newline, return and tab are escaped; for example a"b becomes "a\"b".
    for (c in s) when (c) {
      '"' -> append("\\\"")
      '\\' -> append("\\\\")
      '\n' -> append("\\n")
      '\r' -> append("\\r")
      '\t' -> append("\\t")
      else -> append(c)
    }
    append('"')
  }
}
