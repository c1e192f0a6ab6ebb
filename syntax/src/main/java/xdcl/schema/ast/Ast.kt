package xdcl.schema.ast

// The schema language's syntax tree. Every `loc`/`endLoc` pair is a pair of offsets into the parsed
// source, so `source.substring(loc, endLoc)` is exactly the node's written text (leading doc lines and,
// for a refinement's predicate, the `where` keyword excluded).

/** A parsed `*.xdsl` document. */
public data class SchemaFile(
    public val packageDecl: PackageDecl?,
    public val imports: List<ImportDecl>,
    public val decls: List<Decl>,
)

/** The parts of the file's package, empty when the file declares none. */
public val SchemaFile.packageParts: List<String> get() = packageDecl?.name?.parts?.map { it.name } ?: emptyList()

/** The file's dotted package, empty when it declares none. */
public val SchemaFile.packageName: String get() = packageParts.joinToString(".")

/** `package a.b`. */
public data class PackageDecl(public val name: QualifiedName, public val loc: Int, public val endLoc: Int)

/** `import a.b`: makes the declarations of package `a.b` visible. */
public data class ImportDecl(public val name: QualifiedName, public val loc: Int, public val endLoc: Int)

/** A top-level declaration. */
public sealed interface Decl {
    public val name: Identifier
    public val docs: List<DocComment>
    public val loc: Int
    public val endLoc: Int
}

/** `[closed] record Name [: Traits] { properties }`. */
public data class RecordDecl(
    override val name: Identifier,
    public val closed: Boolean,
    public val traits: List<TypeRef>,
    public val properties: List<PropertyDecl>,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** `[closed] trait Name { properties }`. */
public data class TraitDecl(
    override val name: Identifier,
    public val closed: Boolean,
    public val properties: List<PropertyDecl>,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** `[closed] template Name [: Traits] { root { properties } }`. */
public data class TemplateDecl(
    override val name: Identifier,
    public val closed: Boolean,
    public val traits: List<TypeRef>,
    public val root: RootDecl,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** `[closed] extension Name [: Traits] for Targets { root { properties } }`. */
public data class ExtensionDecl(
    override val name: Identifier,
    public val closed: Boolean,
    public val traits: List<TypeRef>,
    public val targetTraits: List<TypeRef>,
    public val root: RootDecl,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** `type Name = Type`. */
public data class TypeAliasDecl(
    override val name: Identifier,
    public val type: TypeExpr,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** The `rootName { properties }` part of a template or an extension. */
public data class RootDecl(
    public val rootName: Identifier,
    public val properties: List<PropertyDecl>,
    public val loc: Int,
    public val endLoc: Int,
)

/** `name[?]: Type [= literal]`. */
public data class PropertyDecl(
    public val name: Identifier,
    public val type: TypeExpr,
    public val optional: Boolean,
    public val default: LiteralValue?,
    public val docs: List<DocComment>,
    public val loc: Int,
    public val endLoc: Int,
)

/** A type as written. */
public sealed interface TypeExpr {
    public val loc: Int
    public val endLoc: Int
}

/** `Bool`, `Int`, `Float`, `String` or `Symbol`. */
public data class PrimitiveType(public val kind: PrimitiveKind, override val loc: Int, override val endLoc: Int) : TypeExpr

/** `[Element]`. */
public data class ListType(public val element: TypeExpr, override val loc: Int, override val endLoc: Int) : TypeExpr

/** `[Key: Value]`. */
public data class MapType(public val key: TypeExpr, public val value: TypeExpr, override val loc: Int, override val endLoc: Int) : TypeExpr

/** `A | B | …`, two branches or more. */
public data class UnionType(public val branches: List<UnionBranch>, override val loc: Int, override val endLoc: Int) : TypeExpr

/** A reference to a declared type by (possibly qualified) name. */
public data class TypeRef(public val name: QualifiedName, override val loc: Int, override val endLoc: Int) : TypeExpr

/** `Base where predicate`. */
public data class RefinedType(public val base: TypeExpr, public val predicate: Predicate, override val loc: Int, override val endLoc: Int) : TypeExpr

/** One branch of a union with the `///` lines written before it, one string per line. */
public data class UnionBranch(public val type: TypeExpr, public val docs: List<String>, public val loc: Int, public val endLoc: Int)

/** The condition of a refinement. */
public sealed interface Predicate {
    public val loc: Int
    public val endLoc: Int
}

/** `[subject] op literal`. */
public data class ComparisonPredicate(
    public val subject: PredicateSubject,
    public val op: ComparisonOp,
    public val value: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

/** `[subject] in lo..hi`. */
public data class RangeMembershipPredicate(
    public val subject: PredicateSubject,
    public val lo: LiteralValue,
    public val hi: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

/** `[value] in [a, b, …]`. */
public data class SetMembershipPredicate(public val values: List<LiteralValue>, override val loc: Int, override val endLoc: Int) : Predicate

/** `[value] matches "pattern"`. */
public data class MatchesPredicate(public val pattern: StringLiteral, override val loc: Int, override val endLoc: Int) : Predicate

/** What a predicate tests: the value itself, or its length. */
public enum class PredicateSubject { Value, Length }

/** `==`, `!=`, `<`, `<=`, `>`, `>=`. */
public enum class ComparisonOp { EQ, NEQ, LT, LE, GT, GE }

/** The primitive types, in the order the evaluator relies on. */
public enum class PrimitiveKind { Bool, Int, Float, String, Symbol }

/** A literal in a default or a predicate. */
public sealed interface LiteralValue {
    /** The primitive type the literal is written in. */
    public val primitiveKind: PrimitiveKind
    public val loc: Int
    public val endLoc: Int
}

/** `true` or `false`. */
public data class BoolLiteral(public val value: Boolean, override val loc: Int, override val endLoc: Int) : LiteralValue {
    override val primitiveKind: PrimitiveKind get() = PrimitiveKind.Bool
}

/** An integer literal. */
public data class IntLiteral(public val value: Long, override val loc: Int, override val endLoc: Int) : LiteralValue {
    override val primitiveKind: PrimitiveKind get() = PrimitiveKind.Int
}

/** A float literal. */
public data class FloatLiteral(public val value: Double, override val loc: Int, override val endLoc: Int) : LiteralValue {
    override val primitiveKind: PrimitiveKind get() = PrimitiveKind.Float
}

/** A string literal; [value] is its decoded content. */
public data class StringLiteral(public val value: String, override val loc: Int, override val endLoc: Int) : LiteralValue {
    override val primitiveKind: PrimitiveKind get() = PrimitiveKind.String
}

/** `:name`; [value] is the name without the colon. */
public data class SymbolLiteral(public val value: String, override val loc: Int, override val endLoc: Int) : LiteralValue {
    override val primitiveKind: PrimitiveKind get() = PrimitiveKind.Symbol
}

/** A dotted name `a.b.C`. */
public data class QualifiedName(public val parts: List<Identifier>)

/** A name as written. */
public data class Identifier(public val name: String, public val loc: Int, public val endLoc: Int)

/** One `///` line; [loc] is the offset of the first character of [text] in the document. */
public data class DocComment(public val text: String, public val loc: Int, public val endLoc: Int)
