package xdcl.gradleplugin.internal

import xdcl.eval.QName

/**
 * The permit-or-wrap decision for a generated union's branches. A branch joins the sealed hierarchy
 * directly only when its declaration is generated in the same file and package as the union;
 * any other branch is carried by a wrapper.
 */
internal class UnionBranches(private val ctx: TypeRendering.Context) : NamedBranchCarrier {
    override fun carry(
        label: String,
        branchType: QName,
        union: QName
    ): CarriedBranch {
        // A null result means no generated declaration, so the branch is wrapped.
        val decl = ctx.generatingDecl(branchType)
        return if (
            decl != null &&
            ctx.generatesHere(decl) &&
            decl.parts.dropLast(1) == union.parts.dropLast(1)
        ) {
            CarriedBranch.Permitted(decl)
        } else {
            // The wrapper is named after the label, not the branch type.
            CarriedBranch.Wrapped(JavaGenerator.foreignWrapperName(label))
        }
    }
}
