/*
 * Parses the config language into the syntax tree with a recursive-descent parser over a token
 * cursor. parse wraps ConfigParser, which reads top-level named blocks, then each block's
 * properties, then values. Lists, maps and nested blocks recurse back into value. The only state
 * the methods share is the cursor position: each method consumes exactly the tokens of its
 * construct. The first syntax error aborts the whole parse, and parse turns it into an Invalid
 * result.
 */
package xdcl.data

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.DocComment
import xdcl.data.ast.FloatValue
import xdcl.data.ast.Identifier
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.QualifiedName
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.text.ParseError
import xdcl.text.SourceMap
import xdcl.text.SyntaxException
import xdcl.text.Tok
import xdcl.text.Token
import xdcl.text.TokenCursor

/** The outcome of parsing a config document; both outcomes keep the source map for messages. */
public sealed class ParseResult {
    public abstract val sourceMap: SourceMap

    /** The document parsed. */
    public data class Valid(public val file: ConfigFile, override val sourceMap: SourceMap) : ParseResult()

    /** The document has syntax errors, earliest first (never empty). */
    public data class Invalid(public val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult()
}

/** The config language (`*.xdcl`) parser. */
public object Parser {
    /** Parses [source]; [documentName] names the document for callers, errors carry offsets into [source]. */
    public fun parse(documentName: String, source: String): ParseResult {
        // The source map is built before parsing so that the valid and invalid outcomes carry the
        // same map.
        val map = SourceMap(source)
        return try {
            ParseResult.Valid(ConfigParser(source).file(), map)
        } catch (e: SyntaxException) {
            // Parsing stops at the first thrown SyntaxException, so an Invalid result from this
            // parser holds exactly one error.
            ParseResult.Invalid(listOf(e.error), map)
        }
    }
}

private class ConfigParser(source: String) : TokenCursor(source) {
    fun file(): ConfigFile {
        val bodies = mutableListOf<NamedBlock>()
        // Only named blocks may appear at top level. Empty input yields a ConfigFile with no
        // bodies.
        while (peek().kind != Tok.EOF) bodies += namedBlock()
        return ConfigFile(bodies)
    }

    fun identifier(): Identifier = ident("a name").let { Identifier(it.value, it.loc, it.endLoc) }

    fun qualifiedName(): QualifiedName {
        val parts = mutableListOf(identifier())
        while (accept(".") != null) parts += identifier()
        return QualifiedName(parts)
    }

    fun namedBlock(): NamedBlock {
        // A head like `a.B & C` collects both names. The block's span starts at the first name and
        // ends after its closing brace.
        val head = mutableListOf(qualifiedName())
        while (accept("&") != null) head += qualifiedName()
        val (properties, end) = body()
        return NamedBlock(head, properties, head.first().loc, end)
    }

    /** `{ properties }`, returning the properties and the offset after `}`. */
    fun body(): Pair<List<PropertyAssignment>, Int> {
        expect("{")
        val properties = mutableListOf<PropertyAssignment>()
        // Properties follow one another with no separators. An unclosed block reaches EOF, which
        // is not an IDENT, so it fails here with the property message.
        while (!isPunct("}")) {
            if (peek().kind != Tok.IDENT) throw fail(peek(), "expected a property name or '}'")
            val name = identifier()
            val value = value()
            properties += PropertyAssignment(name, value, name.loc, value.endLoc)
        }
        // next() consumes the closing brace; its end offset becomes the block's end.
        return properties to next().endLoc
    }

    fun value(): Value {
        val t = peek()
        return when (t.kind) {
            Tok.INT -> IntValue(next().value.toLong(), t.loc, t.endLoc)
            Tok.FLOAT -> FloatValue(next().value.toDouble(), t.loc, t.endLoc)
            Tok.STRING -> StringValue(next().value, t.loc, t.endLoc)
            Tok.SYMBOL -> SymbolValue(next().value, t.loc, t.endLoc)
            // A name followed by `{`, `&` or `.` heads a block; otherwise it is a value of its own.
            Tok.IDENT -> when {
                // A one-token lookahead decides the case. In `[ Point { y 1 } ]`, Point is
                // followed by `{` and heads a block, while `Point` followed by `]` becomes an
                // IdentifierValue.
                isPunct("{", 1) || isPunct("&", 1) || isPunct(".", 1) -> namedBlock()
                // true and false become booleans only when no `{`, `&` or `.` follows them, so
                // `true { }` still parses as a block named true.
                t.value == "true" || t.value == "false" -> BoolValue(next().value == "true", t.loc, t.endLoc)
                else -> IdentifierValue(next().value, t.loc, t.endLoc)
            }
            else -> when {
                // An anonymous block spans from its opening brace to just after its closing brace.
                isPunct("{") -> body().let { (properties, end) -> AnonymousBlock(properties, t.loc, end) }
                isPunct("[") -> listOrMap()
                else -> throw fail(t, "expected a value")
            }
        }
    }

    /** `[…]`: `[:]` is the empty map; a first element followed by `:`, or written under doc lines, makes a map. */
    fun listOrMap(): Value {
        val open = next()
        // `[:]` is recognised by two tokens of lookahead before any element is read.
        if (isPunct(":") && isPunct("]", 1)) {
            next()
            return MapValue(emptyList(), open.loc, next().endLoc)
        }
        if (isPunct("]")) return ListValue(emptyList(), open.loc, next().endLoc)
        // Doc lines before the first element force the map path, so the element must then be
        // followed by `:`.
        val docs = docs()
        val first = value()
        if (docs.isEmpty() && !isPunct(":")) {
            val elements = mutableListOf(first)
            // A trailing comma is allowed: in `[a, b,]` the comma is accepted, `]` stops the loop,
            // and the list has 2 elements. `[a b]` fails at the closing bracket.
            while (accept(",") != null && !isPunct("]")) elements += value()
            return ListValue(elements, open.loc, expect("]", "',' or ']'").endLoc)
        }
        // Each later entry may carry its own doc lines, read after its comma.
        val entries = mutableListOf(entry(docs, first))
        while (accept(",") != null && !isPunct("]")) {
            val entryDocs = docs()
            entries += entry(entryDocs, value())
        }
        return MapValue(entries, open.loc, expect("]", "',' or ']'").endLoc)
    }

    fun entry(docs: List<Token>, key: Value): MapEntry {
        expect(":")
        val value = value()
        // Doc token values are joined by newlines; an entry with no doc lines gets null.
        val doc = if (docs.isEmpty()) null else DocComment(docs.joinToString("\n") { it.value })
        return MapEntry(key, value, doc, key.loc, value.endLoc)
    }
}
