package xdcl.eval

/** A scope that traits and extensions apply to: a resolved extension, record or template. */
sealed interface ExtensibleScope {
    /**
     * The shown implementations compare by identity, so equal qnames do not make scopes equal.
     */
    val qname: QName
    val traits: Set<ResolvedTrait>
    val closed: Boolean
}
