/*
 * Trait whose properties are assigned after construction within the module; instances compare by
 * identity.
 */
package xdcl.eval

class ResolvedTrait(val qname: QName, val closed: Boolean = false) {
    lateinit var properties: List<ResolvedProperty>
        internal set

    override fun equals(other: Any?) = this === other
    override fun hashCode() = super.hashCode()
    override fun toString() = "ResolvedTrait($qname)"
}
