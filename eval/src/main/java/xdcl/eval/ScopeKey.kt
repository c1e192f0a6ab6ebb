package xdcl.eval

/**
 * The identity of an extensible scope. A template or extension is keyed by its root name,
 * a record by its qualified name, and an intersection by the traits it names.
 */
public sealed interface ScopeKey {
    data class Template(val rootName: String) : ScopeKey

    data class Extension(val rootName: String) : ScopeKey

    data class Record(val qname: QName) : ScopeKey

    /**
     * An intersection of traits: two keys are equal when they name the same traits,
     * whatever their order, and the hash is independent of that order.
     */
    class Trait(val members: TraitMembers) : ScopeKey {
        override fun equals(other: Any?): Boolean = this === other
            || other is Trait && members.namesSameTraitsAs(other.members)

        /**
         * A sum does not depend on order, so keys naming the same traits in any order hash alike,
         * as equals requires. Overflow just wraps.
         */
        override fun hashCode(): Int = members.qnames.sumOf { it.hashCode() }

        override fun toString(): String = "Trait(members=${members.qnames})"
    }
}
