package xdcl.eval

/**
 * One step of a field path: the field's name and the scope carrying that field. Names
 * and scopes are both compared by equality.
 */
public class Step(
    val name: String,
    val scope: ExtensibleScope,
) {
    // The hash is computed once and compared first in equality.
    private val hash = name.hashCode() * 31 + scope.hashCode()

    /**
     * The cached hash is a cheap first reject before the string and scope comparisons.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is Step &&
            other.hash == hash && other.name == name && other.scope == scope

    override fun hashCode(): Int = hash

    override fun toString(): String = "$name:${scope.qname.last}"
}
