package xdcl.eval

/**
 * A chain of mounted scopes: HEAD is the root [ExtensibleScope]; STEPS are the
 * (name, scope) mounts crossed from it, innermost last. Equality is
 * structural; the hash is precomputed.
 */
class ActivationPath private constructor(
    val head: ExtensibleScope,
    val steps: List<Step>,
) {
    /**
     * Computed once, so head and every step must keep the same hashCode for the path's lifetime,
     * or map lookups keyed by this path miss.
     */
    private val hash: Int = run {
        var h = head.hashCode()
        for (s in steps) h = h * 31 + s.hashCode()
        h
    }

    val size: Int get() = steps.size

    val innermost: ExtensibleScope get() = if (steps.isEmpty()) head else steps.last().scope

    fun plus(step: Step): ActivationPath = ActivationPath(head, steps + step)
    fun plus(more: List<Step>): ActivationPath =
        if (more.isEmpty()) this else ActivationPath(head, steps + more)

    /** Root-first proper suffixes, each paired with the number of leading steps dropped. */
    fun properSuffixes(): List<Pair<Int, ActivationPath>> =
        (1..steps.size).map { k -> k to ActivationPath(steps[k - 1].scope, steps.subList(k, steps.size)) }

    fun parent(): ActivationPath? =
        if (steps.isEmpty()) null else ActivationPath(head, steps.subList(0, steps.size - 1))

    /**
     * The precomputed hash rejects most unequal paths before the step-by-step comparison.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is ActivationPath && other.hash == hash &&
            other.head == head && other.steps.size == steps.size &&
            steps.indices.all { steps[it] == other.steps[it] }

    override fun hashCode(): Int = hash

    override fun toString(): String =
        if (steps.isEmpty()) head.qname.last else head.qname.last + "." + steps.joinToString(".")

    companion object {
        fun of(head: ExtensibleScope): ActivationPath = ActivationPath(head, emptyList())
        fun of(head: ExtensibleScope, steps: List<Step>): ActivationPath = ActivationPath(head, steps)
    }
}
