package xdcl.eval

import xdcl.data.ast.QualifiedName

// The name rendered for the implicit default rule, which has no declared qname.
internal const val DEFAULT_TYPE_NAME = "default"

/** The source symbol of a comparison operator, as written in a refinement predicate. */
internal val ResolvedComparisonOp.symbol: String
    get() = when (this) {
        ResolvedComparisonOp.EQ -> "=="
        ResolvedComparisonOp.NEQ -> "!="
        ResolvedComparisonOp.LT -> "<"
        ResolvedComparisonOp.LE -> "<="
        ResolvedComparisonOp.GT -> ">"
        ResolvedComparisonOp.GE -> ">="
    }

/**
 * The name a type is shown by: a primitive by its kind, lists and maps in brackets, and a
 * named type by the last part of its qualified name.
 */
internal fun renderTypeName(type: ResolvedType): String = when (type) {
    is ResolvedPrimitive -> type.kind.name
    is ResolvedList -> "[" + renderTypeName(type.element) + "]"
    is ResolvedMap -> "[" + renderTypeName(type.key) + ": " + renderTypeName(type.value) + "]"
    is ResolvedRecord -> type.qname.last
    is ResolvedUnion -> type.qname.last
    is ResolvedTemplate -> type.qname.last
    is ResolvedExtension -> type.qname.last
    is ResolvedRefinement -> type.aliasName.last
    // The default rule has no qname, so it always renders as this fixed name.
    ResolvedDefaultRule -> DEFAULT_TYPE_NAME
}

/**
 * Selects the record branch of this union whose name answers [head]. A simple name matches
 * a branch by its simple name; a qualified name must spell the branch's full name.
 */
internal fun ResolvedUnion.recordBranchNamed(head: QualifiedName): ResolvedRecord? =
    branches.filterIsInstance<ResolvedRecord>().firstOrNull { answersTo(it, head) }

/**
 * A qualified head must match every part in order, so a.B matches only a record whose qname is
 * exactly [a, B]. A simple head B matches any record ending in B, and the first such branch wins.
 */
private fun answersTo(record: ResolvedRecord, head: QualifiedName): Boolean =
    if (head.isQualified) {
        // Equal sizes guard the indexed walk: a shorter head would index past its end, and a
        // longer one would match on a mere prefix.
        record.qname.parts.size == head.parts.size &&
            record.qname.parts.indices.all { record.qname.parts[it] == head.parts[it].name }
    } else {
        record.qname.last == head.last.name
    }

// Whether the implicit default rule occurs anywhere in this type, including inside
// lists, maps and union branches.
public fun ResolvedType.containsDefaultRule(): Boolean = when (this) {
    // Refinements and named types are not looked into, so a default rule inside them is not found
    // here.
    ResolvedDefaultRule -> true
    is ResolvedList -> element.containsDefaultRule()
    is ResolvedMap -> key.containsDefaultRule() || value.containsDefaultRule()
    is ResolvedUnion -> branches.any { it.containsDefaultRule() }
    is ResolvedRefinement, is ResolvedPrimitive, is ResolvedRecord,
    is ResolvedTemplate, is ResolvedExtension -> false
}

// A trait is quotation-only when it has properties and every property's type
// contains the default rule.
internal val ResolvedTrait.isQuotationOnly: Boolean
    get() = properties.isNotEmpty() && properties.all { it.type.containsDefaultRule() }

/** The label of a refinement predicate, shown as an inlay hint. */
internal fun renderRefinementInlayLabel(p: ResolvedPredicate): String = when (p) {
    is ResolvedComparison -> when (p.subject) {
        ResolvedPredicateSubject.Value -> p.op.symbol + " " + renderResolvedLiteral(p.value)
        ResolvedPredicateSubject.Length -> "length " + p.op.symbol + " " + renderResolvedLiteral(p.value)
    }
    is ResolvedRangeMembership -> when (p.subject) {
        // For example, a Length range whose literals render as 1 and 10 gives "length in 1..10".
        ResolvedPredicateSubject.Value -> "in " + renderResolvedLiteral(p.lo) + ".." + renderResolvedLiteral(p.hi)
        ResolvedPredicateSubject.Length -> "length in " + renderResolvedLiteral(p.lo) + ".." + renderResolvedLiteral(p.hi)
    }
    is ResolvedSetMembership -> "in [" + p.values.joinToString(", ") { renderResolvedLiteral(it) } + "]"
    is ResolvedMatches -> "matches \"" + p.pattern + "\""
}

/** The root properties declared directly by this scope. */
internal val ExtensibleScope.declaredProperties: List<ResolvedProperty>
    get() = when (this) {
        is ResolvedTemplate -> rootProperties
        is ResolvedRecord -> properties
        is ResolvedExtension -> rootProperties
    }

// The kind of this scope as a single word, used in labels.
internal val ExtensibleScope.kindLabel: String
    get() = when (this) {
        is ResolvedTemplate -> "template"
        is ResolvedRecord -> "record"
        is ResolvedExtension -> "extension"
    }

/**
 * For a record whose qname ends in Item this gives "record Item".
 */
internal val ExtensibleScope.scopeLabel: String
    get() = kindLabel + " " + qname.last
