package xdcl.gradleplugin.internal

import xdcl.eval.DocResolution
import xdcl.eval.DocScope
import xdcl.eval.DocTarget
import xdcl.eval.XdslDocResolver
import xdcl.eval.containsDefaultRule
import xdcl.text.DocReferenceSite

/**
 * Turns a schema [DocReferenceSite] into link markup pointing at the generated Java type it resolves to.
 *
 * @param resolver the resolver for schema doc references.
 * @param scope the scope the references are resolved in.
 * @param filePackage the package of the generated file the prose is emitted into.
 * @param branches the union-to-branch mapping used to name branch types.
 */
internal class DocReferences(
    private val resolver: XdslDocResolver,
    private val scope: DocScope,
    private val filePackage: String,
    private val branches: NamedBranchCarrier,
) {
    /**
     * The link markup for a resolved site, or `null` when the site is unresolved or has no Java reference.
     * A property holding a quotation slot is written as emphasised text instead of a link.
     */
    fun translationOf(site: DocReferenceSite, text: String): String? {
        // Any result other than a resolved one yields null rather than markup.
        val resolved = resolver.resolve(site, scope) as? DocResolution.Resolved ?: return null
        val display = site.displayIn(text)
        // Checked before the Java reference is looked up, so a quotation slot is emphasised even
        // when no Java reference exists.
        if (resolved.target.isQuotationSlot()) return "_" + display + " (schema only)_"
        val java = DocJavaReference.of(resolved.target, filePackage, scope.enclosingDecl, branches)
            ?: return null
        // Example: display text "items" and Java reference "a.b.Foo" give "[items][a.b.Foo]".
        return "[" + display + "][" + java + "]"
    }

    /** A property whose type contains the default rule. */
    private fun DocTarget.isQuotationSlot(): Boolean =
        this is DocTarget.Property && this.type.containsDefaultRule()
}
