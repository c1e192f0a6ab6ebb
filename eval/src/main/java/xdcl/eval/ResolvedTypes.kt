package xdcl.eval

import xdcl.schema.ast.LiteralValue

/** The primitive kinds, shared with the schema syntax so a parsed kind needs no conversion. */
public typealias PrimitiveKind = xdcl.schema.ast.PrimitiveKind

/** A dotted name split into its parts; shown joined with `.`. */
public data class QName(val parts: List<String>) {
    /** The simple name: the last part. */
    public val last: String
        get() = parts.last()

    override fun toString(): String = parts.joinToString(".")
}

/** A schema type after name resolution. */
public sealed interface ResolvedType

/** A primitive type; equal kinds are the same type. */
public data class ResolvedPrimitive(val kind: PrimitiveKind) : ResolvedType

/** A list type `[element]`. */
public data class ResolvedList(val element: ResolvedType) : ResolvedType

/** A map type `[key: value]`. */
public data class ResolvedMap(val key: ResolvedType, val value: ResolvedType) : ResolvedType

/**
 * A union of [branches], named by its alias (or `<anonymous>` when written inline); [branchDocs]
 * holds each branch's doc lines, or is empty when no branch has any.
 */
public data class ResolvedUnion(
    val qname: QName,
    val branches: List<ResolvedType>,
    val branchDocs: List<List<String>>,
) : ResolvedType

/** A primitive [base] narrowed by [predicate], named by its alias. */
public data class ResolvedRefinement(
    val aliasName: QName,
    val base: ResolvedPrimitive,
    val predicate: ResolvedPredicate,
) : ResolvedType

/** The `default` quotation type: a default rule written as a value. */
public object ResolvedDefaultRule : ResolvedType {
    override fun toString(): String = "ResolvedDefaultRule"
}

/** A declared property of a record, trait, template root or extension root. */
public data class ResolvedProperty(
    val name: String,
    val type: ResolvedType,
    val optional: Boolean,
    /** The schema default, as written. */
    val default: LiteralValue?,
    val loc: Int,
    /** The name of the schema document that declares the property. */
    val declaredIn: String,
)

/** A literal of a refinement predicate, bound to its kind. */
public sealed interface ResolvedLiteral
public data class ResolvedBoolLiteral(val value: Boolean) : ResolvedLiteral
public data class ResolvedIntLiteral(val value: Long) : ResolvedLiteral
public data class ResolvedFloatLiteral(val value: Double) : ResolvedLiteral
public data class ResolvedStringLiteral(val value: String) : ResolvedLiteral
public data class ResolvedSymbolLiteral(val value: String) : ResolvedLiteral

/** What a predicate tests: the value itself or its length. */
public enum class ResolvedPredicateSubject { Value, Length }

public enum class ResolvedComparisonOp { EQ, NEQ, LT, LE, GT, GE }

/** The predicate of a refinement. */
public sealed interface ResolvedPredicate
public data class ResolvedComparison(
    val subject: ResolvedPredicateSubject,
    val op: ResolvedComparisonOp,
    val value: ResolvedLiteral,
) : ResolvedPredicate
/** `in lo..hi`, both ends included. */
public data class ResolvedRangeMembership(
    val subject: ResolvedPredicateSubject,
    val lo: ResolvedLiteral,
    val hi: ResolvedLiteral,
) : ResolvedPredicate
public data class ResolvedSetMembership(val values: List<ResolvedLiteral>) : ResolvedPredicate
/** `matches "pattern"`: the whole value must match. */
public data class ResolvedMatches(val pattern: String) : ResolvedPredicate

/** A scalar value; equal values are equal, so values can key sets and maps. */
public sealed interface PrimitiveValue {
    public data class Bool(val v: Boolean) : PrimitiveValue
    public data class Int(val v: Long) : PrimitiveValue
    public data class Float(val v: Double) : PrimitiveValue
    public data class Str(val v: String) : PrimitiveValue
    public data class Sym(val v: String) : PrimitiveValue
}
