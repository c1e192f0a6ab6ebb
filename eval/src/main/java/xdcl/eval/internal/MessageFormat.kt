package xdcl.eval.internal

import kotlin.jvm.JvmName

import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedTemplate
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/** Joins [items] with commas and a final [conjunction]. */
fun oxfordList(items: List<String>, conjunction: String = "and"): String = when (items.size) {
    // An empty list yields an empty string rather than throwing.
    0 -> ""
    1 -> items[0]
    // Two items take no comma, e.g. "a and b"; three or more give "a, b, and c".
    2 -> "${items[0]} $conjunction ${items[1]}"
    else -> "${items.dropLast(1).joinToString(", ")}, $conjunction ${items.last()}"
}

/**
 * Stable declaration-site order (input document, then character offset).
 */
fun sortedByDeclarationSite(extensions: List<ResolvedExtension>): List<ResolvedExtension> =
    extensions.sortedWith(compareBy<ResolvedExtension>({ it.declaredIn }, { it.declaredAt }))

/** See the [ResolvedExtension] overload; the same order applies to resolved templates. */
@JvmName("sortedTemplatesByDeclarationSite")
fun sortedByDeclarationSite(templates: List<ResolvedTemplate>): List<ResolvedTemplate> =
    templates.sortedWith(compareBy<ResolvedTemplate>({ it.declaredIn }, { it.declaredAt }))

/**
 * The location prefix for a diagnostic about [extension]'s declaring site. Resolves its
 * declaredIn to its registered [SourceMap]; throws [IllegalStateException] when no map is
 * registered for it.
 */
fun formatLocation(extension: ResolvedExtension, sourceMaps: Map<String, SourceMap>): String =
    formatSite(extension.declaredIn, extension.declaredAt, sourceMaps)

/** See the [ResolvedExtension] overload; the same applies to resolved templates. */
fun formatLocation(template: ResolvedTemplate, sourceMaps: Map<String, SourceMap>): String =
    formatSite(template.declaredIn, template.declaredAt, sourceMaps)

/**
 * Shared by both formatLocation overloads, so extensions and templates get identical prefixes.
 */
private fun formatSite(
    documentName: String,
    loc: Int,
    sourceMaps: Map<String, SourceMap>,
): String {
    // Fails with the document name when no map is registered, before any offset is resolved.
    val map = checkNotNull(sourceMaps[documentName]) { "missing source map for $documentName" }
    return locationPrefix(documentName, map.resolve(loc))
}
