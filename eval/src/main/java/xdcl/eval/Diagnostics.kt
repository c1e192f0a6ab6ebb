package xdcl.eval

/**
 * An error found while building a registry or evaluating a config, at [loc]..[endLoc] (offsets
 * into the document [documentName]; [endLoc] is -1 when only the start is known). [code] is one of
 * [DiagnosticCodes], [related] points at the other places that take part, [data] carries the
 * structured facts behind the message.
 */
public data class EvalError(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = -1,
    val code: String? = null,
    val related: List<RelatedLocation> = emptyList(),
    val data: DiagnosticData? = null,
)

/** Another place that takes part in an error, such as one contributor of a conflict. */
public data class RelatedLocation(val documentName: String, val loc: Int, val endLoc: Int, val message: String)

/** A warning found while evaluating a config. */
public data class EvalWarning(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = -1,
    val code: String? = null,
)

/** A warning found while building a registry or a defaults environment. */
public data class RegistryWarning(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = -1,
    val code: String? = null,
)

/** The structured facts behind an error message. */
public sealed interface DiagnosticData {
    /** Names close to the one written. */
    public data class Suggestions(val names: List<String>) : DiagnosticData

    /** A required [property] of [owner] has no value. */
    public data class MissingProperty(val property: String, val owner: String) : DiagnosticData

    /** Defaults layers disagree on [property]; [literals] are the values they propose. */
    public data class ConflictingDefaults(
        val property: String,
        val literals: List<String>,
        val escapes: List<String> = emptyList(),
        val ownerPath: List<String>,
        val contributors: List<PoisonContributor>,
        val details: String,
    ) : DiagnosticData

    /** A value fits several union [branches]. */
    public data class AmbiguousBranches(val branches: List<String>) : DiagnosticData

    /** A type reference [name] resolves to nothing. */
    public data class UnresolvedReference(val name: String, val suggestions: List<String> = emptyList()) : DiagnosticData
}

/** Finds the known names closest to a misspelt one. */
public object DidYouMean {
    // At most this many names are offered.
    private const val MAX_SUGGESTIONS = 3

    /**
     * The candidates within a small edit distance of [name] (a third of its length rounded, at
     * least one; a swap of two neighbours is one edit, and a difference in case alone counts as
     * close), closest first, at most three, without repeats.
     */
    public fun suggestNames(name: String, candidates: Collection<String>): List<String> {
        val limit = maxOf(1, (name.length + 1) / 3)
        return candidates.asSequence()
            .filter { it != name }
            .distinct()
            .map { it to if (it.equals(name, ignoreCase = true)) 0 else distance(name, it) }
            .filter { it.second <= limit }
            .sortedBy { it.second }
            .take(MAX_SUGGESTIONS)
            .map { it.first }
            .toList()
    }

    /** `; did you mean 'a'?` (or `'a' or 'b'`) for the [suggestions], null when there are none. */
    public fun formatSuffix(suggestions: List<String>): String? {
        if (suggestions.isEmpty()) return null
        return "; did you mean " + suggestions.joinToString(" or ") { "'$it'" } + "?"
    }

    /** The suggestion suffix for [value] among [candidates], null when nothing is close. */
    public fun suggest(value: String, candidates: Set<String>): String? =
        formatSuffix(suggestNames(value, candidates))

    // Edit distance counting insertions, deletions, substitutions and swaps of neighbours.
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
                }
            }
        }
        return d[a.length][b.length]
    }
}
