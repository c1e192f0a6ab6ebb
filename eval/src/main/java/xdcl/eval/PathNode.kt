package xdcl.eval

/** One materialized (scope, step) node of the path trie. */
class PathNode(
    val step: Step?,
    val cells: Map<String, DefaultsCell>,
    val activationOrigins: List<ActivationOrigin>,
    val children: List<PathNode>,
) {
    /**
     * The step must match both name and scope. A node with a null step never matches, and the
     * first match wins.
     */
    fun child(name: String, scope: ExtensibleScope): PathNode? =
        children.firstOrNull { it.step != null && it.step.name == name && it.step.scope == scope }
}
