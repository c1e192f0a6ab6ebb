package xdcl.eval

/**
 * The defaults environment, path-keyed. Each activation is a [PathNode] under
 * a root scope; this carries the value cells and activation origins per node,
 * a root `scope → cells` view, and the errors and warnings collected while
 * building it.
 *
 * Tree nodes are keyed internally by structural [ActivationPath]. The root
 * convenience API takes an [ExtensibleScope]; [forScope] on a non-root returns
 * no entry (values live on paths).
 */
class DefaultsEnvironment internal constructor(
    cellsByPath: Map<ActivationPath, Map<String, DefaultsCell>>,
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning> = emptyList(),
    activationOriginsByPath: Map<ActivationPath, List<ActivationOrigin>> = emptyMap(),
) {
    private val rootNodes: Map<ExtensibleScope, PathNode>
    private val nodesByPath: Map<ActivationPath, PathNode>
    private val rootCells: Map<ExtensibleScope, Map<String, DefaultsCell>>

    init {
        // Build the HEAD/STEPS tree from the flat path-keyed maps, then freeze
        // it post-order (a node is final once all its children are frozen).
        val roots = LinkedHashMap<ExtensibleScope, MutableNode>()
        // Creates every missing intermediate node with empty cells and origins. Those nodes still
        // land in nodesByPath, so paths() and nodes() include them.
        fun nodeFor(path: ActivationPath): MutableNode {
            var n = roots.getOrPut(path.head) { MutableNode(null) }
            for (s in path.steps) n = n.children.getOrPut(s) { MutableNode(s) }
            return n
        }
        // Equal paths merge into one node because ActivationPath equality is structural.
        for ((path, cells) in cellsByPath) nodeFor(path).cells = cells
        for ((path, origins) in activationOriginsByPath) nodeFor(path).origins = origins

        val flat = LinkedHashMap<ActivationPath, PathNode>()
        val frozenRoots = LinkedHashMap<ExtensibleScope, PathNode>()
        val cellsOnly = LinkedHashMap<ExtensibleScope, Map<String, DefaultsCell>>()
        for ((head, m) in roots) {
            // Children are frozen before their parent, so `flat` fills in post-order: each child
            // path comes before its parent path.
            val frozen = m.freeze(ActivationPath.of(head), flat)
            frozenRoots[head] = frozen
            // Roots without cells stay reachable through root() but are left out of forScope() and
            // entries().
            if (frozen.cells.isNotEmpty()) cellsOnly[head] = frozen.cells
        }
        rootNodes = frozenRoots
        nodesByPath = flat
        rootCells = cellsOnly
    }

    /** Root-scope defaults (excludes child-activation cells). */
    fun forScope(scope: ExtensibleScope): Map<String, DefaultsCell> =
        rootCells[scope] ?: emptyMap()

    fun root(scope: ExtensibleScope): PathNode? = rootNodes[scope]

    fun nodeAt(path: ActivationPath): PathNode? = nodesByPath[path]

    fun cellsAt(path: ActivationPath): Map<String, DefaultsCell> =
        nodesByPath[path]?.cells ?: emptyMap()

    /**
     * The defaults for a store reached at [head] + [steps]. Tries the full
     * path from [head] first, then each shorter suffix rooted at the scope of
     * the step before it; the cells of the first node found are returned,
     * or an empty map if none matches.
     */
    fun cellsReaching(head: ExtensibleScope, steps: List<Step>): Map<String, DefaultsCell> {
        // For steps [a, b] the candidates are head→a→b, then a.scope→b, then b.scope on its own.
        // The first node found ends the search even if its cells are empty, which may hide a
        // longer match's fallback.
        for (k in 0..steps.size) {
            val ancestor = if (k == 0) head else steps[k - 1].scope
            val node = nodeFrom(ancestor, steps, k) ?: continue
            return node.cells
        }
        return emptyMap()
    }

    fun cellsReaching(path: ActivationPath): Map<String, DefaultsCell> =
        cellsReaching(path.head, path.steps)

    private fun nodeFrom(ancestor: ExtensibleScope, steps: List<Step>, from: Int): PathNode? {
        var node = rootNodes[ancestor] ?: return null
        var i = from
        while (i < steps.size) {
            // A missing step rejects this candidate, and the caller moves on to the next shorter
            // suffix.
            node = node.child(steps[i].name, steps[i].scope) ?: return null
            i++
        }
        return node
    }

    /** The origins recorded for the activation at [path]; empty if none. */
    fun activationOriginsAt(path: ActivationPath): List<ActivationOrigin> =
        nodesByPath[path]?.activationOrigins ?: emptyList()

    /** All materialised activation paths. */
    fun paths(): Set<ActivationPath> = nodesByPath.keys

    /** All materialised nodes by path. */
    fun nodes(): Map<ActivationPath, PathNode> = nodesByPath

    /**
     * Returns this env unchanged when both lists are empty, else a new env
     * with the same cells and origins and the extra diagnostics appended.
     */
    fun withExtraDiagnostics(
        extraErrors: List<EvalError>,
        extraWarnings: List<RegistryWarning>,
    ): DefaultsEnvironment {
        if (extraErrors.isEmpty() && extraWarnings.isEmpty()) return this
        // Nodes with neither cells nor origins are not passed on. The constructor re-creates the
        // ones that lie on a kept path.
        val cells = LinkedHashMap<ActivationPath, Map<String, DefaultsCell>>(nodesByPath.size)
        val origins = LinkedHashMap<ActivationPath, List<ActivationOrigin>>()
        for ((p, node) in nodesByPath) {
            if (node.cells.isNotEmpty()) cells[p] = node.cells
            if (node.activationOrigins.isNotEmpty()) origins[p] = node.activationOrigins
        }
        return DefaultsEnvironment(cells, errors + extraErrors, warnings + extraWarnings, origins)
    }

    /**
     * True only when no node exists at all. A path carrying only origins makes this false even
     * though entries() may be empty.
     */
    val isEmpty: Boolean get() = nodesByPath.isEmpty()

    /** Root-scope view of the non-empty root cells. */
    fun entries(): Map<ExtensibleScope, Map<String, DefaultsCell>> = rootCells

    /** Internal mutable node used only while freezing the HEAD/STEPS tree. */
    private class MutableNode(val step: Step?) {
        var cells: Map<String, DefaultsCell> = emptyMap()
        var origins: List<ActivationOrigin> = emptyList()
        val children = LinkedHashMap<Step, MutableNode>()
        fun freeze(path: ActivationPath, flat: MutableMap<ActivationPath, PathNode>): PathNode {
            // The root node is built with a null step.
            val kids = if (children.isEmpty()) emptyList()
            else children.map { (s, c) -> c.freeze(path.plus(s), flat) }
            val n = PathNode(step, cells, origins, kids)
            flat[path] = n
            return n
        }
    }

    companion object {
        val EMPTY: DefaultsEnvironment = DefaultsEnvironment(emptyMap(), emptyList(), emptyList(), emptyMap())

        /** Root-only env from a `scope → cells` map (no lineage). */
        fun of(
            byScope: Map<ExtensibleScope, Map<String, DefaultsCell>>,
            errors: List<EvalError>,
            warnings: List<RegistryWarning> = emptyList(),
        ): DefaultsEnvironment = DefaultsEnvironment(
            byScope.mapKeys { (s, _) -> ActivationPath.of(s) }, errors, warnings, emptyMap(),
        )

        fun ofPaths(
            cells: Map<ActivationPath, Map<String, DefaultsCell>>,
            errors: List<EvalError>,
            warnings: List<RegistryWarning> = emptyList(),
            activationOrigins: Map<ActivationPath, List<ActivationOrigin>> = emptyMap(),
        ): DefaultsEnvironment = DefaultsEnvironment(cells, errors, warnings, activationOrigins)

        /** A conflict contributor as messages name it: who, and the value it sets when it is a literal. */
        fun contributorLabel(c: PoisonContributor): String =
            if (c.valueLiteral == null) c.origin else c.origin + " sets " + c.valueLiteral
    }
}
