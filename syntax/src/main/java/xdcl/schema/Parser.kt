/*
 * Parses the schema language into its syntax tree with a recursive-descent parser over a token
 * cursor. file reads an optional package, then imports, then declarations. Declaration bodies read
 * property lists, and types recurse through unions, `where` refinements, predicates and literals.
 * Keywords are recognised with isWord only at the points where they may occur. The cursor position
 * is the only shared state; type rewinds it once, when doc lines turn out to follow a type instead
 * of starting a branch. parse reports the first SyntaxException as a one-error Invalid result.
 */
package xdcl.schema

import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.Decl
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.Identifier
import xdcl.schema.ast.ImportDecl
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.PackageDecl
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.RootDecl
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionBranch
import xdcl.schema.ast.UnionType
import xdcl.text.ParseError
import xdcl.text.SourceMap
import xdcl.text.SyntaxException
import xdcl.text.Tok
import xdcl.text.Token
import xdcl.text.TokenCursor

/** The outcome of parsing a schema document; both outcomes keep the source map for messages. */
public sealed class ParseResult {
    /**
     * Both outcomes carry a source map built from the whole source.
     */
    public abstract val sourceMap: SourceMap

    /** The document parsed. */
    public data class Valid(public val file: SchemaFile, override val sourceMap: SourceMap) : ParseResult()

    /** The document has syntax errors, earliest first (never empty). */
    public data class Invalid(public val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult()
}

/** The schema language (`*.xdsl`) parser. */
public object Parser {
    /** Parses [source]; [documentName] names the document for callers, errors carry offsets into [source]. */
    public fun parse(documentName: String, source: String): ParseResult {
        val map = SourceMap(source)
        return try {
            ParseResult.Valid(SchemaParser(source).file(), map)
        } catch (e: SyntaxException) {
            // The first thrown error ends the parse, so errors holds exactly one entry.
            ParseResult.Invalid(listOf(e.error), map)
        }
    }
}

/**
 * Operator spellings map to ComparisonOp values. A match counts only when the token is
 * punctuation.
 */
private val comparisonOps = mapOf(
    "==" to ComparisonOp.EQ, "!=" to ComparisonOp.NEQ, "<" to ComparisonOp.LT,
    "<=" to ComparisonOp.LE, ">" to ComparisonOp.GT, ">=" to ComparisonOp.GE,
)

// Keywords are read in context only: a schema name is also a config property name, so `type`, `for`,
// `in` or `value` must stay ordinary identifiers everywhere else.
private class SchemaParser(source: String) : TokenCursor(source) {
    fun file(): SchemaFile {
        // The package clause must come first. Imports are read only before the first declaration,
        // so an `import` after one reaches decl and fails as an unknown declaration keyword.
        val pkg = if (isWord("package")) next().let { k -> qualifiedName().let { PackageDecl(it, k.loc, endOf(it)) } } else null
        val imports = mutableListOf<ImportDecl>()
        while (isWord("import")) {
            val k = next()
            val name = qualifiedName()
            imports += ImportDecl(name, k.loc, endOf(name))
        }
        val decls = mutableListOf<Decl>()
        while (peek().kind != Tok.EOF) decls += decl()
        return SchemaFile(pkg, imports, decls)
    }

    // A qualified name ends where its last part ends.
    fun endOf(name: QualifiedName) = name.parts.last().endLoc

    fun identifier(what: String = "a name"): Identifier = ident(what).let { Identifier(it.value, it.loc, it.endLoc) }

    fun qualifiedName(): QualifiedName {
        val parts = mutableListOf(identifier())
        while (accept(".") != null) parts += identifier()
        return QualifiedName(parts)
    }

    fun typeRef(): TypeRef = qualifiedName().let { TypeRef(it, it.parts.first().loc, endOf(it)) }

    fun typeRefs(): List<TypeRef> {
        val refs = mutableListOf(typeRef())
        while (accept(",") != null) refs += typeRef()
        return refs
    }

    // An optional `: A, B` list of carried traits; with no colon the list is empty.
    fun carries(): List<TypeRef> = if (accept(":") != null) typeRefs() else emptyList()

    fun decl(): Decl {
        // Doc lines above a declaration attach to it. The start offset is taken after them, so the
        // span begins at `closed` or at the keyword.
        val docs = docs().map { DocComment(it.value, it.loc, it.endLoc) }
        val start = peek().loc
        // `closed` is consumed only when present. The `&&` makes next() run only in that case, and
        // its result becomes true.
        val closed = isWord("closed") && next().let { true }
        // The declaration keyword is read as an ordinary identifier and then matched, keeping
        // `record`, `type` and the rest usable as names elsewhere.
        val keyword = ident("a declaration")
        return when (keyword.value) {
            "record" -> {
                val name = identifier()
                val traits = carries()
                val (properties, end) = properties()
                RecordDecl(name, closed, traits, properties, docs, start, end)
            }
            "trait" -> {
                val name = identifier()
                val (properties, end) = properties()
                TraitDecl(name, closed, properties, docs, start, end)
            }
            "template" -> {
                val name = identifier()
                val traits = carries()
                val (root, end) = rootBody()
                TemplateDecl(name, closed, traits, root, docs, start, end)
            }
            "extension" -> {
                val name = identifier()
                val traits = carries()
                // An extension must name at least one target after `for`, as in `extension E for
                // A, B { root { } }`.
                if (!isWord("for")) throw fail(peek(), "extension '${name.name}' has no 'for' target")
                next()
                val targets = typeRefs()
                val (root, end) = rootBody()
                ExtensionDecl(name, closed, traits, targets, root, docs, start, end)
            }
            "type" -> {
                // The error points at the `type` keyword, not at `closed`.
                if (closed) throw fail(keyword, "a type alias cannot be closed")
                val name = identifier()
                expect("=")
                val type = type()
                TypeAliasDecl(name, type, docs, start, type.endLoc)
            }
            else -> throw fail(keyword, "expected a declaration (record, trait, template, extension or type)")
        }
    }

    /** `{ properties }`, returning the properties and the offset after `}`. */
    fun properties(): Pair<List<PropertyDecl>, Int> {
        expect("{")
        val properties = mutableListOf<PropertyDecl>()
        while (!isPunct("}")) {
            val docs = docs().map { DocComment(it.value, it.loc, it.endLoc) }
            // Each property reads as `docs name?: Type = literal`, where `?` marks it optional and
            // the default is a single literal. For example, `y: Int = 0` has the default 0 and its
            // span ends at the 0.
            val name = identifier("a property name or '}'")
            val optional = accept("?") != null
            expect(":")
            val type = type()
            val default = if (accept("=") != null) literal() else null
            // A property's span ends at its default when one is written, otherwise at its type.
            properties += PropertyDecl(name, type, optional, default, docs, name.loc, default?.endLoc ?: type.endLoc)
        }
        return properties to next().endLoc
    }

    /** `{ rootName { properties } }` of a template or an extension. */
    fun rootBody(): Pair<RootDecl, Int> {
        // A template or extension body wraps exactly one named root block, and the declaration
        // ends after the outer closing brace.
        expect("{")
        val rootName = identifier("a root name")
        val (properties, rootEnd) = properties()
        val root = RootDecl(rootName, properties, rootName.loc, rootEnd)
        return root to expect("}").endLoc
    }

    /** Branches joined by `|`; doc lines around a `|` belong to the branch after it. */
    fun type(): TypeExpr {
        // A leading bar is allowed, as in `= | Point | Radius`. Doc lines before or after that bar
        // go to the first branch.
        val leadingDocs = docs().toMutableList()
        val bar = accept("|")
        leadingDocs += docs()
        val branches = mutableListOf(branch(leadingDocs))
        while (true) {
            // The position is saved so that doc lines read while looking for another `|` can be
            // given back when none follows.
            val save = pos
            val branchDocs = docs().toMutableList()
            if (!isPunct("|")) {
                pos = save // the doc lines belong to what follows the type
                break
            }
            next()
            branchDocs += docs()
            branches += branch(branchDocs)
        }
        // A single branch is returned as its own type, so no UnionType wraps it.
        if (branches.size == 1) return branches[0].type
        // A union spans from its leading bar when one was written, otherwise from its first
        // branch.
        return UnionType(branches, bar?.loc ?: branches.first().loc, branches.last().endLoc)
    }

    fun branch(docs: List<Token>): UnionBranch {
        val atom = atom()
        // `where` refines only the branch it follows. In `Point | Int where value > 0` only the
        // Int branch becomes a RefinedType.
        val type = if (isWord("where")) {
            next()
            val predicate = predicate()
            RefinedType(atom, predicate, atom.loc, predicate.endLoc)
        } else atom
        return UnionBranch(type, docs.map { it.value }, type.loc, type.endLoc)
    }

    fun atom(): TypeExpr {
        // `[T]` is a list and `[K: V]` a map. Both sides are full types, so unions may appear
        // inside the brackets.
        val open = accept("[")
        if (open != null) {
            val first = type()
            if (accept(":") != null) {
                val value = type()
                return MapType(first, value, open.loc, expect("]").endLoc)
            }
            return ListType(first, open.loc, expect("]", "':' or ']'").endLoc)
        }
        if (peek().kind != Tok.IDENT) throw fail(peek(), "expected a type")
        val ref = typeRef()
        // Only a one-part name whose text equals a PrimitiveKind constant's name becomes a
        // primitive; a qualified name always stays a TypeRef.
        val kind = if (ref.name.parts.size == 1) PrimitiveKind.entries.find { it.name == ref.name.parts[0].name } else null
        return if (kind != null) PrimitiveType(kind, ref.loc, ref.endLoc) else ref
    }

    fun predicate(): Predicate {
        // `value` or `length` is taken as the subject only when an operator, `in` or `matches`
        // follows it. So in `where value > 0` the word is consumed, while `where > 0` uses the
        // Value subject by default.
        val subjectToken = if ((isWord("value") || isWord("length")) &&
            (peek(1).value in comparisonOps && peek(1).kind == Tok.PUNCT || isWord("in", 1) || isWord("matches", 1))
        ) next() else null
        val subject = if (subjectToken?.value == "length") PredicateSubject.Length else PredicateSubject.Value
        // The predicate starts at the subject word when one was written, otherwise at the operator
        // or keyword.
        val start = subjectToken?.loc ?: peek().loc
        if (isWord("matches")) {
            if (subject == PredicateSubject.Length) throw fail(peek(), "'matches' takes no 'length' subject")
            next()
            val pattern = literal()
            if (pattern !is StringLiteral) throw SyntaxException(ParseError(pattern.loc, pattern.endLoc, "expected a string pattern"))
            return MatchesPredicate(pattern, start, pattern.endLoc)
        }
        if (isWord("in")) {
            next()
            val open = accept("[")
            // Without a bracket, `in` reads a range like `in 1..10`. With one, it reads a set of
            // literals like `in [:a, :b]`, which may end with a trailing comma.
            if (open == null) {
                val lo = literal()
                expect("..")
                val hi = literal()
                return RangeMembershipPredicate(subject, lo, hi, start, hi.endLoc)
            }
            if (subject == PredicateSubject.Length) throw fail(open, "a set membership takes no 'length' subject")
            val values = mutableListOf(literal())
            while (accept(",") != null && !isPunct("]")) values += literal()
            return SetMembershipPredicate(values, start, expect("]", "',' or ']'").endLoc)
        }
        val opToken = peek()
        // Operator text alone is not enough: a string token whose value is `==` is rejected here.
        val op = comparisonOps[opToken.value]?.takeIf { opToken.kind == Tok.PUNCT }
            ?: throw fail(opToken, "expected a predicate (a comparison, 'in' or 'matches')")
        next()
        val value = literal()
        return ComparisonPredicate(subject, op, value, start, value.endLoc)
    }

    fun literal(): LiteralValue {
        val t = peek()
        val literal = when (t.kind) {
            Tok.INT -> IntLiteral(t.value.toLong(), t.loc, t.endLoc)
            Tok.FLOAT -> FloatLiteral(t.value.toDouble(), t.loc, t.endLoc)
            Tok.STRING -> StringLiteral(t.value, t.loc, t.endLoc)
            Tok.SYMBOL -> SymbolLiteral(t.value, t.loc, t.endLoc)
            else -> if (t.kind == Tok.IDENT && (t.value == "true" || t.value == "false")) {
                BoolLiteral(t.value == "true", t.loc, t.endLoc)
            } else throw fail(t, "expected a literal")
        }
        // The token is consumed only after it has been recognised as a literal.
        next()
        return literal
    }
}
