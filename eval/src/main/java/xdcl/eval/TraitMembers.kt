package xdcl.eval

/**
 * The member traits of an intersection, keyed by qualified name. A repeated trait is
 * refused when the members are built.
 */
@JvmInline
public value class TraitMembers private constructor(val qnames: List<QName>) {
    val size: Int
        get() = qnames.size

    operator fun get(index: Int): QName = qnames[index]

    /**
     * Whether both name the same traits: equal size and every member of this one found in
     * [other], independent of order.
     */
    fun namesSameTraitsAs(other: TraitMembers): Boolean =
        qnames.size == other.qnames.size && qnames.all { other.qnames.contains(it) }

    companion object {
        /**
         * Repeats are refused because namesSameTraitsAs checks only size and containment: [A, A,
         * B] and [A, B, B] would otherwise count as equal. An empty list is accepted.
         */
        fun of(qnames: List<QName>): TraitMembers {
            qnames.forEachIndexed { i, name ->
                require(qnames.subList(0, i).none { it == name }) {
                    "internal error: trait '$name' is repeated in an intersection key; a " +
                        "repeated component is refused before a key is built"
                }
            }
            return TraitMembers(qnames.toList())
        }

        fun of(vararg qnames: QName): TraitMembers = of(qnames.asList())
    }
}
