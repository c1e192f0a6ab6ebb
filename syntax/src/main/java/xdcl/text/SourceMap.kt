package xdcl.text

/** A 1-based line and column in a document. */
public data class SourcePosition(public val line: Int, public val column: Int)

/** A syntax error at the source offsets [loc] until [endLoc] (exclusive). */
public data class ParseError(public val loc: Int, public val endLoc: Int, public val message: String)

/**
 * Turns the character offsets that nodes and diagnostics carry into lines and columns of [text],
 * so messages can point at a place a reader can find.
 */
public class SourceMap(private val text: String) {
    // Offset of the first character of every line; line 1 starts at 0.
    private val lineStarts: IntArray = buildList {
        add(0)
        text.forEachIndexed { i, c -> if (c == '\n') add(i + 1) }
    }.toIntArray()

    /** The line and column of [offset]; offsets outside the text (such as -1, "no location") are clamped to it. */
    public fun resolve(offset: Int): SourcePosition {
        val o = offset.coerceIn(0, text.length)
        val found = lineStarts.binarySearch(o)
        val line = if (found >= 0) found else -found - 2
        return SourcePosition(line + 1, o - lineStarts[line] + 1)
    }
}

/** The `doc:line:col` prefix that messages put before what they say about a place. */
public fun locationPrefix(documentName: String, pos: SourcePosition): String =
    "$documentName:${pos.line}:${pos.column}"

/**
 * Renders [v] as the literal source text of a Float: Kotlin's shortest round-trip form ("1.0", "1.0E-5")
 * is exactly what the lexer reads back as a Float literal.
 */
public fun renderDouble(v: Double): String = v.toString()
