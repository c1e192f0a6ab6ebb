package xdcl.defaults

/** Who contributes defaults: a plugin id, for one. */
public data class ContributorId(public val value: String) {
    override fun toString(): String = value
}

/** A layer of defaults, such as the one a Gradle-plugin configuration speaks. */
public data class StratumId(public val name: String) {
    override fun toString(): String = name
}

/** The strata in force, lowest first: a later stratum outranks every earlier one. */
public class Strata private constructor(private val order: List<StratumId>) {
    /** The rank of [stratum]: its position, lowest first; -1 for a stratum not in force. */
    public fun rank(stratum: StratumId): Int = order.indexOf(stratum)

    public companion object {
        /** Just the one stratum [stratum]. */
        public fun single(stratum: StratumId): Strata = Strata(listOf(stratum))
    }
}

/**
 * Authority among the contributors of one stratum: a contributor outranks those it reaches in the
 * declared-plugin graph. Contributors reaching each other (a cycle) and unrelated ones outrank
 * neither.
 */
public class AuthorityOrder private constructor(private val reachable: Map<ContributorId, Set<ContributorId>>) {
    /** Whether [upper] outranks [lower]. */
    public fun outranks(upper: ContributorId, lower: ContributorId): Boolean =
        lower in reachable[upper].orEmpty() && upper !in reachable[lower].orEmpty()

    public companion object {
        /** The authority the edges of [graph] (each contributor to the ones it declares) imply. */
        public fun reachability(graph: Map<ContributorId, Set<ContributorId>>): AuthorityOrder {
            val closure = LinkedHashMap<ContributorId, Set<ContributorId>>()
            for (start in graph.keys) {
                val seen = LinkedHashSet<ContributorId>()
                val queue = ArrayDeque(graph[start].orEmpty())
                while (queue.isNotEmpty()) {
                    val next = queue.removeFirst()
                    if (seen.add(next)) queue.addAll(graph[next].orEmpty())
                }
                closure[start] = seen
            }
            return AuthorityOrder(closure)
        }
    }
}
