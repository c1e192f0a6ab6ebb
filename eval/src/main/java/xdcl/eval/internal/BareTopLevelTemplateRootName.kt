package xdcl.eval.internal

import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry

/** Function value bound to [SchemaRegistry.qualifiedRootNameOf] for a given registry. */
private class BareTopLevelTemplateRootName(registry: SchemaRegistry) :
    (ResolvedTemplate) -> String? {
    /**
     * Bound once at construction, so every call queries that same registry.
     */
    private val delegate = registry::qualifiedRootNameOf
    override fun invoke(t: ResolvedTemplate): String? = delegate(t)
}
