package xdcl.eval

import xdcl.text.renderDouble

/** Renders [value] as literal source text; strings are quoted and escaped, symbols get a leading `:`. */
fun renderPrimitiveLiteral(value: PrimitiveValue): String = when (value) {
    is PrimitiveValue.Bool -> if (value.v) "true" else "false"
    is PrimitiveValue.Int -> value.v.toString()
    is PrimitiveValue.Float -> renderDouble(value.v)
    is PrimitiveValue.Str -> renderQuotedString(value.v)
    is PrimitiveValue.Sym -> ":${value.v}"
}

/**
 * Each scope kind is labelled by its keyword; a record is shown by the last part of its qualified
 * name only.
 */
fun renderScopeLabel(scope: ScopeKey): String = when (scope) {
    is ScopeKey.Template -> "template ${scope.rootName}"
    is ScopeKey.Extension -> "extension ${scope.rootName}"
    is ScopeKey.Trait -> "trait ${renderTraitIntersection(scope.members)}"
    is ScopeKey.Record -> "record ${scope.qname.last}"
}

/** Joins the members with ` & `; a simple name shared by several members is shown fully qualified. */
private fun renderTraitIntersection(members: TraitMembers): String {
    // Counts how many members share each simple name, so clashes can be shown qualified.
    val bySimpleName = HashMap<String, Int>(members.size)
    for (qname in members.qnames) {
        bySimpleName[qname.last] = (bySimpleName[qname.last] ?: 0) + 1
    }
    // The `!!` always succeeds because every member's simple name was counted above. For example,
    // two members ending in X are shown qualified, and a lone Y is shown as just Y.
    return members.qnames.joinToString(" & ") { if (bySimpleName[it.last]!! > 1) it.toString() else it.last }
}

/** Renders [literal] as source text; strings are quoted and escaped, symbols get a leading `:`. */
fun renderResolvedLiteral(literal: ResolvedLiteral): String = when (literal) {
    is ResolvedBoolLiteral -> literal.value.toString()
    is ResolvedIntLiteral -> literal.value.toString()
    is ResolvedFloatLiteral -> renderDouble(literal.value)
    is ResolvedStringLiteral -> renderQuotedString(literal.value)
    is ResolvedSymbolLiteral -> ":${literal.value}"
}

/**
 * Like [renderResolvedLiteral], but strings are returned raw (no quotes, no escaping)
 * and symbols without the leading `:`.
 */
fun renderResolvedLiteralBody(literal: ResolvedLiteral): String = when (literal) {
    is ResolvedBoolLiteral -> literal.value.toString()
    is ResolvedIntLiteral -> literal.value.toString()
    is ResolvedFloatLiteral -> renderDouble(literal.value)
    is ResolvedStringLiteral -> literal.value
    is ResolvedSymbolLiteral -> literal.value
}

/** Wraps [s] in double quotes, escaping tabs, newlines, carriage returns, quotes and backslashes. */
private fun renderQuotedString(s: String): String {
    // The two extra characters hold the quotes; escapes can grow the builder beyond this.
    val out = StringBuilder(s.length + 2)
    out.append('"')
    // Only these five characters are escaped; other control characters are copied through
    // unchanged.
    for (c in s) {
        when (c) {
            '\t' -> out.append("\\t")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            else -> out.append(c)
        }
    }
    out.append('"')
    return out.toString()
}
