/*
 * Tests the schema parser. One source uses every declaration, type form and predicate form. Its
 * types, predicates and literals are rendered back to compact strings by the show helpers and
 * compared, and its spans are checked by slicing the source. Further tests show that keywords act
 * as plain names outside their context. They also check that errors carry an offset, a message and
 * a line found through the parse result's sourceMap.
 */
package xdcl.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdcl.schema.ast.*
import xdcl.text.ParseError

class SchemaParserTest {
    /**
     * `1..10` lexes as Int, `..`, Int because a Float needs a digit after '.'. The doc lines
     * inside `type Mode` precede each union branch, including the one before `| Slow`.
     */
    private val source = """
        package a.b
        import c.d

        /// A user.
        /// See [Keyed].
        closed record User : Keyed, c.d.Named {
          /// The id.
          id: Int where value > 0
          nick?: String where length in 1..10 = "x"
          tags: [String]
          attrs: [String: Float]
          mode: Mode = :fast
          ratio: Float = 1.5
        }
        trait Keyed { key: Symbol }
        template Service : Keyed { service { port: Int = 80  on: Bool = true } }
        extension Metrics for Service, Keyed { metrics { path: String where matches "^/" } }
        type Mode =
          /// Quick.
          Fast
          /// Careful.
          | Slow where in [:a, :b]
        type Pct = Int where in 0..100
        type Port = Int where != 0
    """.trimIndent()

    /**
     * Union branches append their docs list's toString, which gives the `Fast[Quick.]` form in the
     * expected strings below.
     */
    private fun show(t: TypeExpr): String = when (t) {
        is PrimitiveType -> t.kind.name
        is TypeRef -> t.name.parts.joinToString(".") { it.name }
        is ListType -> "[${show(t.element)}]"
        is MapType -> "[${show(t.key)}: ${show(t.value)}]"
        is UnionType -> t.branches.joinToString(" | ") { show(it.type) + it.docs }
        is RefinedType -> "${show(t.base)} where ${show(t.predicate)}"
    }

    /**
     * Subject and op appear as their toString names, so `value > 0` reads "Value GT 0L". A
     * predicate written with no subject, such as `!= 0`, renders with Value too.
     */
    private fun show(p: Predicate): String = when (p) {
        is ComparisonPredicate -> "${p.subject} ${p.op} ${show(p.value)}"
        is RangeMembershipPredicate -> "${p.subject} in ${show(p.lo)}..${show(p.hi)}"
        is SetMembershipPredicate -> "in ${p.values.map(::show)}"
        is MatchesPredicate -> "matches ${show(p.pattern)}"
    }

    /**
     * The L and D suffixes keep an Int literal apart from a Float in the expected strings, and
     * strings use single quotes.
     */
    private fun show(l: LiteralValue): String = when (l) {
        is BoolLiteral -> "${l.value}"
        is IntLiteral -> "${l.value}L"
        is FloatLiteral -> "${l.value}D"
        is StringLiteral -> "'${l.value}'"
        is SymbolLiteral -> ":${l.value}"
    }

    /**
     * Casting to ParseResult.Valid makes any syntax error fail the test.
     */
    private fun parse(text: String): SchemaFile = (Parser.parse("s.xdsl", text) as ParseResult.Valid).file

    @Test
    fun `every declaration, type and predicate form parses with exact spans`() {
        val file = parse(source)
        assertEquals("a.b", file.packageName)
        assertEquals(listOf("c.d"), file.imports.map { i -> i.name.parts.joinToString(".") { it.name } })
        // The first four declarations are destructured in source order; the three type aliases
        // follow at indexes 4 to 6.
        val (user, keyed, service, metrics) = file.decls
        // These casts smart-cast the destructured values for the rest of the test, and a wrong
        // declaration kind fails with a ClassCastException.
        user as RecordDecl; keyed as TraitDecl; service as TemplateDecl; metrics as ExtensionDecl
        assertTrue(user.closed && !keyed.closed)
        assertEquals(listOf("Keyed", "c.d.Named"), user.traits.map(::show))
        assertEquals(listOf("A user.", "See [Keyed]."), user.docs.map { it.text })
        // A doc token's span covers only the text after `/// `.
        assertEquals("See [Keyed].", source.substring(user.docs[1].loc, user.docs[1].endLoc))
        assertEquals(
            listOf(
                "id: Int where Value GT 0L", "nick?: String where Length in 1L..10L = 'x'", "tags: [String]",
                "attrs: [String: Float]", "mode: Mode = :fast", "ratio: Float = 1.5D",
            ),
            user.properties.map { p -> "${p.name.name}${if (p.optional) "?" else ""}: ${show(p.type)}" + (p.default?.let { " = ${show(it)}" } ?: "") },
        )
        assertEquals(listOf("The id."), user.properties[0].docs.map { it.text })
        assertEquals(listOf("key"), keyed.properties.map { it.name.name })
        assertEquals("service", source.substring(service.root.rootName.loc, service.root.rootName.endLoc))
        assertEquals(listOf("Keyed"), service.traits.map(::show))
        // Two properties on one line with no separator still parse: `port: Int = 80  on: Bool =
        // true`.
        assertEquals(listOf("80L", "true"), service.root.properties.map { show(it.default!!) })
        assertEquals(listOf("Service", "Keyed"), metrics.targetTraits.map(::show))
        assertEquals("String where matches '^/'", show(metrics.root.properties.single().type))
        assertEquals(
            listOf("Fast[Quick.] | Slow where in [:a, :b][Careful.]", "Int where Value in 0L..100L", "Int where Value NEQ 0L"),
            file.decls.drop(4).map { show((it as TypeAliasDecl).type) },
        )

        val nick = user.properties[1]
        val slice = { loc: Int, endLoc: Int -> source.substring(loc, endLoc) }
        assertEquals("nick?: String where length in 1..10 = \"x\"", slice(nick.loc, nick.endLoc))
        assertEquals("String where length in 1..10", slice(nick.type.loc, nick.type.endLoc))
        val range = (nick.type as RefinedType).predicate as RangeMembershipPredicate
        assertEquals("length in 1..10", slice(range.loc, range.endLoc))
        assertEquals("10", slice(range.hi.loc, range.hi.endLoc))
        // The union's span runs from its first branch to the end of the last predicate. It leaves
        // out the leading `/// Quick.` but includes the inner doc line.
        assertEquals("Fast\n  /// Careful.\n  | Slow where in [:a, :b]", file.decls[4].let { (it as TypeAliasDecl).type }.let { slice(it.loc, it.endLoc) })
        // The declaration span starts at the `closed` modifier, before `record`.
        assertEquals("closed record", slice(user.loc, user.name.loc).trim())
    }

    @Test
    fun `keywords are contextual`() {
        // `type`, `value` and `for` act as plain names here. `>=` lexes as one two-character
        // punctuation token.
        val file = parse("record type { type: Int  value: [Int] where length >= 1  for?: String }")
        val record = file.decls.single() as RecordDecl
        assertEquals("type", record.name.name)
        assertEquals(listOf("type", "value", "for"), record.properties.map { it.name.name })
        // With no package line, packageParts is empty.
        assertEquals(emptyList<String>(), file.packageParts)
    }

    @Test
    fun `a syntax error gives the earliest offset and a message`() {
        val text = "record R {\n  a Int\n}"
        val invalid = Parser.parse("s.xdsl", text) as ParseResult.Invalid
        val error = invalid.errors.single()
        assertEquals(text.indexOf("Int"), error.loc)
        assertEquals(error.loc + 3, error.endLoc)
        assertEquals("expected ':', found 'Int'", error.message)
        assertEquals(2, invalid.sourceMap.resolve(error.loc).line)

        val noTarget = Parser.parse("s.xdsl", "extension E { e { } }") as ParseResult.Invalid
        // The message ends with ", found '{'", built from the token where the parser stopped.
        assertEquals("extension 'E' has no 'for' target, found '{'", noTarget.errors.single().message)
        val badString = Parser.parse("s.xdsl", "type A = String where matches \"\\q\"") as ParseResult.Invalid
        // Offset 31 is the backslash. The span reaches two characters, covering `\q`, because the
        // lexer ends an unknown-escape error at min(i + 2, length).
        assertEquals(ParseError(31, 33, "unknown escape in string"), badString.errors.single())
    }
}
