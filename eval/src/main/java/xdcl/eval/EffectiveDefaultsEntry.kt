/*
 * Records one evaluated defaults rule, with its scope, head names, properties, source span and
 * optional doc, always typed as ResolvedDefaultRule.
 */
package xdcl.eval

import xdcl.data.ast.QualifiedName

data class EffectiveDefaultsEntry(
    val scope: ScopeKey,
    val ownerScope: ExtensibleScope?,
    val head: List<QualifiedName>,
    val properties: List<EffectiveProperty>,
    override val loc: Int,
    override val endLoc: Int,
    val doc: String? = null,
) : EffectiveValue {
    override val type: ResolvedType
        get() = ResolvedDefaultRule
    /**
     * Head span runs from the first name's loc to the last name's endLoc; an empty head makes
     * first() and last() throw.
     */
    val headLoc: Int
        get() = head.first().loc
    val headEndLoc: Int
        get() = head.last().endLoc
}
