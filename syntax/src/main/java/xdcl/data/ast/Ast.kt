package xdcl.data.ast

// The config language's syntax tree. Every `loc`/`endLoc` pair is a pair of offsets into the parsed
// source, so `source.substring(loc, endLoc)` is exactly the node's written text.

/** A parsed `*.xdcl` document: its top-level named blocks, in order. */
public data class ConfigFile(public val bodies: List<NamedBlock>)

/** A value written on the right of a property, in a list or in a map. */
public sealed interface Value {
    public val loc: Int
    public val endLoc: Int
}

/** A `{ … }` block, named or anonymous. */
public sealed interface Block : Value {
    public val properties: List<PropertyAssignment>
}

/** `Head { … }`: a block headed by one or more names joined by `&`. */
public data class NamedBlock(
    public val head: List<QualifiedName>,
    override val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
) : Block {
    /** The head's only name, or null when several names head the block. */
    public val soleName: QualifiedName? get() = head.singleOrNull()

    /** The sole name when it is unqualified. */
    public val simpleName: Identifier? get() = soleName?.takeUnless { it.isQualified }?.last
}

/** `{ … }` without a head. */
public data class AnonymousBlock(
    override val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
) : Block

/** `name value` inside a block. */
public data class PropertyAssignment(public val name: Identifier, public val value: Value, public val loc: Int, public val endLoc: Int)

/** A name as written. */
public data class Identifier(public val name: String, public val loc: Int, public val endLoc: Int)

/** A dotted name `a.b.C`. */
public data class QualifiedName(public val parts: List<Identifier>) {
    /** True when written with a package, `a.C`. */
    public val isQualified: Boolean get() = parts.size > 1

    /** The final part. */
    public val last: Identifier get() = parts.last()

    /** The dotted text. */
    public val text: String get() = parts.joinToString(".") { it.name }
    public val loc: Int get() = parts.first().loc
    public val endLoc: Int get() = parts.last().endLoc
}

/** `true` or `false`. */
public data class BoolValue(public val value: Boolean, override val loc: Int, override val endLoc: Int) : Value

/** An integer literal. */
public data class IntValue(public val value: Long, override val loc: Int, override val endLoc: Int) : Value

/** A float literal. */
public data class FloatValue(public val value: Double, override val loc: Int, override val endLoc: Int) : Value

/** A string literal; [value] is its decoded content. */
public data class StringValue(public val value: String, override val loc: Int, override val endLoc: Int) : Value

/** `:name`; [value] is the name without the colon. */
public data class SymbolValue(public val value: String, override val loc: Int, override val endLoc: Int) : Value

/** A bare name used as a value. */
public data class IdentifierValue(public val name: String, override val loc: Int, override val endLoc: Int) : Value

/** `[a, b]`. */
public data class ListValue(public val elements: List<Value>, override val loc: Int, override val endLoc: Int) : Value

/** `[k: v, …]` or `[:]`. */
public data class MapValue(public val entries: List<MapEntry>, override val loc: Int, override val endLoc: Int) : Value

/** `key: value` in a map, with the `///` lines written above it; spans key to value. */
public data class MapEntry(
    public val key: Value,
    public val value: Value,
    public val docComment: DocComment?,
    public val loc: Int,
    public val endLoc: Int,
)

/** Consecutive `///` lines, joined by newlines. */
public data class DocComment(public val text: String)

/** A block head as written, names joined by ` & `. */
public fun List<QualifiedName>.headText(): String = joinToString(" & ") { it.text }
