/*
 * Immutable template scope with root name, root properties and traits; identity equality keeps two
 * templates with the same qname distinct.
 */
package xdcl.eval

class ResolvedTemplate(
    override val qname: QName,
    val rootName: String,
    val rootProperties: List<ResolvedProperty>,
    override val traits: Set<ResolvedTrait>,
    override val closed: Boolean = false,
    val declaredIn: String = "",
    val declaredAt: Int = -1,
) : ResolvedType, ExtensibleScope {
    override fun equals(other: Any?) = this === other
    override fun hashCode() = super.hashCode()
    override fun toString() = "ResolvedTemplate($qname)"
}
