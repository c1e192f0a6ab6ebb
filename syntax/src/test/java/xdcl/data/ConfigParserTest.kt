/*
 * Tests the config parser end to end. One source uses every value kind, and each node's kind,
 * decoded value and loc/endLoc span are checked against slices of that same source. A second test
 * feeds renderDouble output back through the parser to show that floats round-trip. A third test
 * checks that a bad document reports only its earliest error, with an exact span and message.
 */
package xdcl.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import xdcl.data.ast.*
import xdcl.text.ParseError
import xdcl.text.renderDouble

class ConfigParserTest {
    /**
     * The raw string keeps `\t` as a backslash and a `t`, so the lexer must decode it. `:x.y-z`
     * and `:k` become symbols because ':' directly precedes a letter, while `a: 1` keeps ':' as
     * punctuation. `:k:` stops the symbol at the second ':'. `[:]` is an empty map, and `name,]`
     * tests a trailing comma.
     */
    private val source = """
        /// a plain comment here: no node holds it
        app.Server & Metrics {
          type Web { port 8080 }
          for { on true }
          in [1, -2.5e3, "a\tb", :x.y-z, name,]
          value [
            /// First entry.
            /// Second line.
            a: 1,
            :k: [:],
            "s": []
          ]
        }
    """.trimIndent()

    /**
     * A ParseResult.Invalid makes the cast throw, so any syntax error fails the test here.
     */
    private fun parse(text: String): ConfigFile = (Parser.parse("c.xdcl", text) as ParseResult.Valid).file

    @Test
    fun `every value kind parses with exact spans`() {
        val body = parse(source).bodies.single()
        // Maps a node's loc/endLoc back to the source text, so each span is checked as the exact
        // text it covers.
        val slice = { loc: Int, endLoc: Int -> source.substring(loc, endLoc) }
        assertEquals("app.Server & Metrics", body.head.headText())
        assertNull(body.soleName)
        assertEquals("app.Server & Metrics", slice(body.head.first().loc, body.head.last().endLoc))
        val (type, forBlock, list, map) = body.properties
        assertEquals(listOf("type", "for", "in", "value"), body.properties.map { it.name.name })

        val web = type.value as NamedBlock
        assertEquals("Web", web.simpleName?.name)
        assertEquals("Web { port 8080 }", slice(web.loc, web.endLoc))
        // IntValue equality includes its offsets, so this also pins the span: "8080" is four
        // characters from its indexOf.
        assertEquals(IntValue(8080, source.indexOf("8080"), source.indexOf("8080") + 4), web.properties.single().value)
        assertEquals("for { on true }", slice(forBlock.loc, forBlock.endLoc))
        assertEquals(true, ((forBlock.value as AnonymousBlock).properties.single().value as BoolValue).value)

        val elements = (list.value as ListValue).elements
        // The value `-2.5e3` lexes as one Float, since '-' directly precedes a digit, and reads as
        // -2500.0. The string value is decoded, so it holds a real tab, and the symbol value drops
        // its ':'.
        assertEquals(
            listOf(1L, -2500.0, "a\tb", "x.y-z", "name"),
            elements.map { (it as? IntValue)?.value ?: (it as? FloatValue)?.value ?: (it as? StringValue)?.value ?: (it as? SymbolValue)?.value ?: (it as IdentifierValue).name },
        )
        assertEquals(listOf("IntValue", "FloatValue", "StringValue", "SymbolValue", "IdentifierValue"), elements.map { it::class.simpleName })
        // The list span runs from '[' to ']' and includes the trailing comma.
        assertEquals("[1, -2.5e3, \"a\\tb\", :x.y-z, name,]", slice(list.value.loc, list.value.endLoc))
        // The string's span covers its quotes and the escape as written (6 characters), although
        // its decoded value is only 3.
        assertEquals("\"a\\tb\"", slice(elements[2].loc, elements[2].endLoc))

        val entries = (map.value as MapValue).entries
        // Two consecutive doc lines are joined with '\n' into one DocComment on the entry that
        // follows them.
        assertEquals(DocComment("First entry.\nSecond line."), entries[0].docComment)
        // The entry span starts at its key, not at the doc lines above it.
        assertEquals("a: 1", slice(entries[0].loc, entries[0].endLoc))
        assertEquals(listOf("IdentifierValue", "SymbolValue", "StringValue"), entries.map { it.key::class.simpleName })
        assertEquals(emptyList<MapEntry>(), (entries[1].value as MapValue).entries)
        assertEquals(emptyList<Value>(), (entries[2].value as ListValue).elements)
        // The doc lines attach only to the entry right after them, not to later entries.
        assertNull(entries[1].docComment)
    }

    @Test
    fun `a rendered float reads back as the same float`() {
        // The doubles render as "1.0", "1.0E-5" and "-3.25E12", which covers a plain float, a
        // signed exponent and a negative mantissa.
        for (v in listOf(1.0, 1.0E-5, -3.25E12)) {
            val text = "a { v ${renderDouble(v)} }"
            assertEquals(v, ((parse(text).bodies.single().properties.single().value) as FloatValue).value)
        }
    }

    @Test
    fun `a syntax error gives the earliest offset and a message`() {
        // The missing comma in `[1 2]` comes before the unterminated string, and only that first
        // error is reported. The lexer's ERROR token is raised only when the parser's peek reaches
        // it.
        val text = "app {\n  xs [1 2]\n  y \"unterminated\n}"
        val invalid = Parser.parse("c.xdcl", text) as ParseResult.Invalid
        assertEquals(listOf(ParseError(text.indexOf("2]"), text.indexOf("2]") + 1, "expected ',' or ']', found '2'")), invalid.errors)
        val dotted = Parser.parse("c.xdcl", "app { x a.b }") as ParseResult.Invalid
        // After the dotted name `a.b` the parser expects a block. Offset 12 is the closing '}', so
        // the error span is 12..13.
        assertEquals(ParseError(12, 13, "expected '{', found '}'"), dotted.errors.single())
    }
}
