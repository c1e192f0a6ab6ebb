package xdcl.eval.internal

import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry

/** Function value bound to [SchemaRegistry.qualifiedRootNameOf] for a given registry. */
private class QualifiedTopLevelTemplateRootName(registry: SchemaRegistry) :
    (ResolvedTemplate) -> String? {
    private val delegate = registry::qualifiedRootNameOf
    /**
     * Returns null exactly when the registry lookup does, with no fallback.
     */
    override fun invoke(t: ResolvedTemplate): String? = delegate(t)
}
