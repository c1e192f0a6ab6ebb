/*
 * Record scope whose properties and traits are either assigned after construction within the
 * module or passed straight to the secondary constructor; instances compare by identity.
 */
package xdcl.eval

class ResolvedRecord(
    override val qname: QName,
    override val closed: Boolean = false,
) : ResolvedType, ExtensibleScope {
    /**
     * Reading properties or traits before either is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var properties: List<ResolvedProperty>
        internal set
    override lateinit var traits: Set<ResolvedTrait>
        internal set

    constructor(qname: QName, properties: List<ResolvedProperty>, traits: Set<ResolvedTrait>, closed: Boolean = false)
        : this(qname, closed) {
        this.properties = properties
        this.traits = traits
    }

    override fun equals(other: Any?) = this === other
    override fun hashCode() = super.hashCode()
    override fun toString() = "ResolvedRecord($qname)"
}
