package xdcl.gradleplugin.internal

import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.packageName

// A Java unicode escape spelling a backslash.
private const val ESCAPED_BACKSLASH = "\\u005c"

// Marker types every generated Facade implements.
const val FACADE = "Facade"
const val TEMPLATE_FACADE = "TemplateFacade"
const val EXTENSION_FACADE = "ExtensionFacade"
const val CONFIG_NODE = "ConfigurationNode"

// Gradle API types surfaced by bridge members.
const val PROVIDER = "Provider"
const val PROVIDER_FACTORY = "ProviderFactory"

// Standard library generics used by the bridge.
const val JAVA_LIST = "List"
const val JAVA_MAP = "Map"

/**
 * The types the generator references by simple name, mapped to the package each one lives in.
 */
internal val WELL_KNOWN_TYPES: Map<String, String> = mapOf(
    FACADE to "org.gradle.api.xdcl",
    TEMPLATE_FACADE to "org.gradle.api.xdcl",
    EXTENSION_FACADE to "org.gradle.api.xdcl",
    CONFIG_NODE to "org.gradle.api.xdcl",
    PROVIDER to "org.gradle.api.provider",
    PROVIDER_FACTORY to "org.gradle.api.provider",
    JAVA_LIST to "java.util",
    JAVA_MAP to "java.util",
)

/** The fully-qualified names of [WELL_KNOWN_TYPES]. */
internal val WELL_KNOWN_FQNS: Set<String> =
    WELL_KNOWN_TYPES.entries.mapTo(HashSet()) { (simple, pkg) -> "$pkg.$simple" }

/** The Java package of a schema's emitted declarations. */
internal val ParsedSchema.javaPackage: String
    get() = file.packageName

/** The package portion of a qualified template name. */
internal fun packagePath(name: QualifiedName): String =
    if (name.parts.size > 1) name.parts.dropLast(1).joinToString(".") { it.name } else ""

/**
 * A doc-comment block from a list of [DocComment]s optionally augmented with a [note] paragraph
 * appended to the rendered comment. [references] translates the declaration's doc-form links;
 * null renders the text verbatim. Empty lines if there is nothing to say.
 */
internal fun docLines(
    docs: List<DocComment> = emptyList(),
    note: String? = null,
    references: DocReferences? = null,
): List<String> {
    // Blank docs become null so that a note on its own is not preceded by an empty paragraph.
    val body = docs.joinToString("\n") { it.text }.trim().ifEmpty { null }
    // A body and a note are joined by one blank line. If both are absent, or the only note is
    // empty, the result is an empty list.
    return listOfNotNull(body, note).joinToString("\n\n")
        .takeIf { it.isNotEmpty() }
        ?.let { formatDocComment(it, references) }
        ?: emptyList()
}

/**
 * The Javadoc block for a documentation [text]: the doc-comment escaper first rewrites the doc-forms;
 * [neutralizeLexicalHazards] then breaks the `\u` sequences javac would read as unicode escapes,
 * and each line is prefixed with the `///` marker.
 */
internal fun formatDocComment(text: String, references: DocReferences? = null): List<String> {
    val escaped = DocMarkdownEscaper.escape(text) { site ->
        references?.translationOf(site, text)
    }
    // The escaper runs first so that any backslashes it introduces are also checked for escape
    // hazards.
    return neutralizeLexicalHazards(escaped)
        .lines()
        .map { if (it.isEmpty()) "///" else "/// $it" }
}

/**
 * Drops carriage returns and rewrites every backslash that would start a `\u` unicode escape
 * (one preceded by an even number of backslashes) as the escape for a backslash, since javac
 * translates unicode escapes even inside comments and an invalid one aborts compilation.
 */
internal fun neutralizeLexicalHazards(text: String): String {
    // A lone carriage return is dropped rather than treated as a break, so "a\rb" renders as the
    // single line "ab".
    val noCarriageReturns = if (text.contains('\r')) {
        text.replace("\r", "")
    } else {
        text
    }
    // Text with no backslash-u pair needs no scan, so it is returned after only the
    // carriage-return strip.
    if (!noCarriageReturns.contains("\\u")) {
        return noCarriageReturns
    }

    val out = StringBuilder(noCarriageReturns.length)
    // Counts the run of backslashes just before the current character. An odd run means this
    // backslash is itself escaped, and javac does not start a unicode escape there.
    var precedingBackslashes = 0
    for (i in noCarriageReturns.indices) {
        val c = noCarriageReturns[i]
        val eligible = c == '\\' &&
            precedingBackslashes % 2 == 0 &&
            i + 1 < noCarriageReturns.length &&
            noCarriageReturns[i + 1] == 'u'
        if (eligible) {
            out.append(ESCAPED_BACKSLASH)
            // The rewritten backslash leaves the run, and the 'u' after it would reset the count
            // anyway.
            precedingBackslashes = 0
        } else if (c == '\\') {
            out.append(c)
            precedingBackslashes++
        } else {
            out.append(c)
            precedingBackslashes = 0
        }
    }
    return out.toString()
}
