package xdcl.eval.internal

import java.util.regex.PatternSyntaxException
import xdcl.eval.DidYouMean
import xdcl.eval.EffectivePrimitive
import xdcl.eval.PrimitiveValue
import xdcl.eval.ResolvedBoolLiteral
import xdcl.eval.ResolvedComparison
import xdcl.eval.ResolvedComparisonOp
import xdcl.eval.ResolvedFloatLiteral
import xdcl.eval.ResolvedIntLiteral
import xdcl.eval.ResolvedLiteral
import xdcl.eval.ResolvedMatches
import xdcl.eval.ResolvedPredicate
import xdcl.eval.ResolvedPredicateSubject
import xdcl.eval.ResolvedRangeMembership
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedSetMembership
import xdcl.eval.ResolvedStringLiteral
import xdcl.eval.ResolvedSymbolLiteral
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderRefinementInlayLabel
import xdcl.eval.renderResolvedLiteral
import xdcl.eval.renderResolvedLiteralBody

/** Checks values against refinement predicates. */
internal object RefinementChecker {
    // Patterns are compiled once; the registry has already checked that they compile.
    private val regexCache = HashMap<String, Regex>()

    /** Whether [value] satisfies [p]. The registry guarantees the literal kinds fit the value. */
    fun satisfies(value: EffectivePrimitive, p: ResolvedPredicate): Boolean = when (p) {
        is ResolvedComparison -> holds(compare(subject(value, p.subject), p.value), p.op)
        is ResolvedRangeMembership -> {
            val x = subject(value, p.subject)
            compare(x, p.lo) >= 0 && compare(x, p.hi) <= 0
        }
        is ResolvedSetMembership -> p.values.any { compare(value.value, it) == 0 }
        is ResolvedMatches -> {
            val s = (value.value as? PrimitiveValue.Str)?.v
            s != null && synchronized(regexCache) { regexCache.getOrPut(p.pattern) { Regex(p.pattern) } }.matches(s)
        }
    }

    /**
     * The set members close to a value outside a set, written as literals; empty for any other
     * predicate.
     */
    fun suggestionNames(value: EffectivePrimitive, p: ResolvedPredicate): List<String> {
        if (p !is ResolvedSetMembership) return emptyList()
        val body = when (val v = value.value) {
            is PrimitiveValue.Str -> v.v
            is PrimitiveValue.Sym -> v.v
            else -> return emptyList()
        }
        val byBody = p.values.associateBy { renderResolvedLiteralBody(it) }
        return DidYouMean.suggestNames(body, byBody.keys).map { renderResolvedLiteral(byBody.getValue(it)) }
    }

    /**
     * "value 0 violates refinement 'Port' (in 1..65535)", with [subject] naming what holds the
     * value and the did-you-mean suffix when some set member is close.
     */
    fun violationMessage(value: EffectivePrimitive, refinement: ResolvedRefinement, subject: String = "value"): String {
        val name = refinement.aliasName.last.takeIf { it != "<anonymous>" }?.let { "'$it' " } ?: ""
        return "$subject ${renderPrimitiveLiteral(value.value)} violates refinement $name" +
            "(${renderRefinementInlayLabel(refinement.predicate)})" +
            (DidYouMean.formatSuffix(suggestionNames(value, refinement.predicate)) ?: "")
    }

    // The length subject measures a string in code points.
    private fun subject(value: EffectivePrimitive, s: ResolvedPredicateSubject): PrimitiveValue = when (s) {
        ResolvedPredicateSubject.Value -> value.value
        ResolvedPredicateSubject.Length -> {
            val str = (value.value as? PrimitiveValue.Str)?.v ?: ""
            PrimitiveValue.Int(str.codePointCount(0, str.length).toLong())
        }
    }

    private fun holds(c: Int, op: ResolvedComparisonOp): Boolean = when (op) {
        ResolvedComparisonOp.EQ -> c == 0
        ResolvedComparisonOp.NEQ -> c != 0
        ResolvedComparisonOp.LT -> c < 0
        ResolvedComparisonOp.LE -> c <= 0
        ResolvedComparisonOp.GT -> c > 0
        ResolvedComparisonOp.GE -> c >= 0
    }

    // Values and literals of different kinds never compare equal; the order between them is arbitrary.
    private fun compare(v: PrimitiveValue, lit: ResolvedLiteral): Int = when {
        v is PrimitiveValue.Int && lit is ResolvedIntLiteral -> v.v.compareTo(lit.value)
        v is PrimitiveValue.Float && lit is ResolvedFloatLiteral -> v.v.compareTo(lit.value)
        v is PrimitiveValue.Str && lit is ResolvedStringLiteral -> v.v.compareTo(lit.value)
        v is PrimitiveValue.Sym && lit is ResolvedSymbolLiteral -> v.v.compareTo(lit.value)
        v is PrimitiveValue.Bool && lit is ResolvedBoolLiteral -> v.v.compareTo(lit.value)
        else -> 1
    }
}

/** Rejects regex shapes that can backtrack exponentially. */
internal object SafeRegexLint {
    /**
     * Why [pattern] is unsafe, or null. A group holding an unbounded quantifier that is itself
     * repeated without bound, such as `(a+)+` or `(\w*)*`, is rejected.
     */
    fun problem(pattern: String): String? {
        // One flag per open group: whether an unbounded quantifier occurs inside it.
        val open = ArrayList<Int>()
        val inner = ArrayList<Boolean>()
        var i = 0
        while (i < pattern.length) {
            when (pattern[i]) {
                '\\' -> i++
                '[' -> {
                    // A character class holds no quantifiers; skip to its closing bracket.
                    i++
                    if (i < pattern.length && pattern[i] == '^') i++
                    if (i < pattern.length && pattern[i] == ']') i++
                    while (i < pattern.length && pattern[i] != ']') { if (pattern[i] == '\\') i++; i++ }
                }
                '(' -> { open.add(i); inner.add(false) }
                ')' -> if (open.isNotEmpty()) {
                    val start = open.removeAt(open.size - 1)
                    val hadUnbounded = inner.removeAt(inner.size - 1)
                    val repeated = unboundedAt(pattern, i + 1)
                    if (hadUnbounded && repeated) {
                        return "the group '${pattern.substring(start, i + 1)}' repeats an unbounded quantifier without bound"
                    }
                    if ((hadUnbounded || repeated) && inner.isNotEmpty()) inner[inner.size - 1] = true
                }
                '*', '+' -> if (inner.isNotEmpty()) inner[inner.size - 1] = true
                '{' -> if (inner.isNotEmpty() && unboundedAt(pattern, i)) inner[inner.size - 1] = true
            }
            i++
        }
        return null
    }

    // Whether an unbounded quantifier (`*`, `+` or `{n,}`) starts at [at].
    private fun unboundedAt(p: String, at: Int): Boolean {
        if (at >= p.length) return false
        if (p[at] == '*' || p[at] == '+') return true
        if (p[at] != '{') return false
        val close = p.indexOf('}', at)
        return close > 0 && p.substring(at + 1, close).let { it.endsWith(",") && it.dropLast(1).all(Char::isDigit) }
    }
}

/** A short reason why a pattern failed to compile. */
internal fun regexErrorDescription(e: Throwable): String =
    if (e is PatternSyntaxException) {
        e.description + (if (e.index >= 0) " near index ${e.index}" else "")
    } else {
        e.message ?: e.javaClass.simpleName
    }
