package xdcl.eval

class ResolvedExtension(
    override val qname: QName,
    val rootName: String,
    val rootProperties: List<ResolvedProperty>,
    override val traits: Set<ResolvedTrait>,
    val targetTraits: Set<ResolvedTrait>,
    val declaredAt: Int,
    val declaredIn: String,
    val declaredNameAt: Int = -1,
    override val closed: Boolean = false,
) : ResolvedType, ExtensibleScope {
    // Target traits as an array, so hot loops can iterate them without going through the Set.
    internal val targetTraitArray: Array<ResolvedTrait> = targetTraits.toTypedArray()

    // Direct targets as scopes; assigned after construction.
    lateinit var targetScopes: Set<ExtensibleScope>
        /**
         * Only this module can assign it; reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        internal set

    /**
     * Identity equality means two extensions with the same qname stay distinct in sets and maps.
     */
    override fun equals(other: Any?) = this === other
    override fun hashCode() = super.hashCode()
    override fun toString() = "ResolvedExtension($qname)"
}
