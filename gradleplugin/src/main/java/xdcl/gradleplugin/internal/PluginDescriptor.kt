package xdcl.gradleplugin.internal

import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry

/**
 * The typed reading of a plugin declaration: the host template under the reserved root, the class
 * named by the `implementationClass` property, the reaction symbols under `reactions`, and the plugin
 * ids under `plugins`. Every lookup yields `null` or an empty list when the declaration is malformed.
 */
internal object PluginDescriptor {
    /**
     * host() consults only this root name. The other lookups read the body passed in. A repeated
     * property name resolves to its first occurrence, and list entries of the wrong value kind are
     * silently skipped rather than reported.
     */
    private const val QUALIFIED_ROOT_NAME = "xdcl.gradle.bootstrap.plugin"

    /**
     * The declaration's host template at the fixed top-level path, or `null` when the registry has
     * none there.
     */
    fun host(registry: SchemaRegistry): ResolvedTemplate? =
        registry.templateAtTopLevel(QUALIFIED_ROOT_NAME)

    /** The symbol naming the plugin's implementation class, or `null` when absent or not a symbol. */
    fun implementationClassRef(body: NamedBlock?): SymbolValue? = property(body, "implementationClass") as? SymbolValue

    /** The symbols declared under `reactions` in declaration order. */
    fun reactionRefs(body: NamedBlock?): List<SymbolValue> =
        elements(body, "reactions").filterIsInstance<SymbolValue>()

    /** The string entries declared under `plugins` in declaration order. */
    fun declaredPluginIds(body: NamedBlock?): List<StringValue> =
        elements(body, "plugins").filterIsInstance<StringValue>()

    /** The string value of the named property, or `null` when it is absent or not a string. */
    fun stringProperty(body: NamedBlock?, name: String): String? =
        (property(body, name) as? StringValue)?.value

    /** The string elements of the named list property in declaration order; empty when absent. */
    fun stringList(body: NamedBlock?, name: String): List<String> =
        elements(body, name).filterIsInstance<StringValue>().map { it.value }

    /** The named property's value, or `null` when it is absent. */
    private fun property(body: NamedBlock?, name: String): Value? =
        body?.properties?.firstOrNull { it.name.name == name }?.value

    /** The named list property's elements, or empty when absent or not a list. */
    private fun elements(body: NamedBlock?, name: String): List<Value> =
        (property(body, name) as? ListValue)?.elements.orEmpty()
}
