package xdcl.gradleplugin.internal

import xdcl.eval.QName

/**
 * Decides for a union's emission whether the named branch [branchType] may stand as a permitted
 * type of the sealed interface the [union] lowers to, and if not, which wrapper carries it.
 */
internal fun interface NamedBranchCarrier {
    /**
     * Carries [branchType], the branch under [label] of [union]: permitted directly, or wrapped.
     */
    fun carry(label: String, branchType: QName, union: QName): CarriedBranch
}
