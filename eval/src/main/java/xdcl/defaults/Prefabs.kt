package xdcl.defaults

import xdcl.eval.ActivationOrigin
import xdcl.eval.ActivationPath
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EvalError
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry
import xdcl.eval.SeedOp
import xdcl.eval.kindLabel

/** A prefab name written at [loc]..[endLoc] in a rule head. */
public data class PrefabReference(val name: String, val loc: Int, val endLoc: Int)

/** One prefab a document defines: its [name] and the names its head references, which may be other prefabs. */
public data class PrefabInput(val name: String, val references: List<PrefabReference>)

/** The prefab names [inputs] define. */
public fun prefabNamesOf(inputs: List<PrefabInput>): Collection<String> = inputs.mapTo(LinkedHashSet()) { it.name }

/**
 * The references in [inputs] to prefabs outside [allowed], each reported in [documentName] with
 * the plugin that owns the prefab ([ownerByName]). A name the schemas know as a rule head is no
 * prefab reference, and a name no plugin defines is left to the composer to report.
 */
public fun prefabVisibilityViolations(
    documentName: String,
    inputs: List<PrefabInput>,
    allowed: Set<String>,
    ownerByName: Map<String, String>,
    registry: SchemaRegistry,
): List<EvalError> {
    val schemaHeads = registry.knownRuleHeadNames().toSet()
    return inputs.flatMap { it.references }
        .filter { it.name !in schemaHeads && it.name !in allowed }
        .mapNotNull { ref ->
            ownerByName[ref.name]?.let { owner ->
                EvalError(
                    ref.loc, documentName,
                    "prefab '${ref.name}' belongs to plugin '$owner', which this plugin does not declare; " +
                        "add '$owner' to its plugins to use it",
                    ref.endLoc,
                )
            }
        }
}

/**
 * The prefabs of one composition. Each invocation layers the prefab's cells over the
 * environment in force, wherever that environment reaches the prefab's target, and at the
 * target's own root.
 */
internal class ComposedPrefabs(
    private val base: DefaultsEnvironment,
    /** Each prefab's own layer (found over an empty environment) or its poisoning. */
    private val entries: Map<String, PrefabResolution>,
) : PrefabResolver {
    private fun namesTargeting(kind: Class<*>): List<String> =
        entries.filterValues { it is PrefabResolution.Found && kind.isInstance(it.target) }.keys.toList()

    override fun resolveTopLevel(name: String): PrefabResolution? = resolve(name, base, ResolvedTemplate::class.java)

    override fun topLevelNames(): List<String> = namesTargeting(ResolvedTemplate::class.java)

    override fun activationNames(): Collection<String> = namesTargeting(ResolvedExtension::class.java)

    override fun resolveActivation(name: String, env: DefaultsEnvironment): PrefabResolution? =
        resolve(name, env, ResolvedExtension::class.java)

    override fun valueNames(): Collection<String> = namesTargeting(ResolvedRecord::class.java)

    override fun resolveValue(name: String, env: DefaultsEnvironment): PrefabResolution? =
        resolve(name, env, ResolvedRecord::class.java)

    private fun resolve(name: String, env: DefaultsEnvironment, kind: Class<*>): PrefabResolution? =
        when (val e = entries[name]) {
            is PrefabResolution.Found ->
                if (!kind.isInstance(e.target)) PrefabResolution.WrongKind(e.target.kindLabel, e.target.qname.last)
                else e.copy(environment = layered(env, e))
            else -> e
        }

    private fun layered(env: DefaultsEnvironment, layer: PrefabResolution.Found): DefaultsEnvironment {
        val cells = LinkedHashMap<ActivationPath, Map<String, DefaultsCell>>()
        val origins = LinkedHashMap<ActivationPath, List<ActivationOrigin>>()
        for ((p, node) in env.nodes()) {
            if (node.cells.isNotEmpty()) cells[p] = node.cells
            if (node.activationOrigins.isNotEmpty()) origins[p] = node.activationOrigins
        }
        val anchors = (env.paths().filter { it.innermost == layer.target } + ActivationPath.of(layer.target)).distinct()
        for (anchor in anchors) {
            for ((rel, node) in layer.environment.nodes()) {
                val at = anchor.plus(rel.steps)
                val under = cells[at].orEmpty()
                if (node.cells.isNotEmpty()) cells[at] = under + node.cells.mapValues { (n, cell) -> stack(under[n], cell) }
                if (node.activationOrigins.isNotEmpty()) origins[at] = origins[at].orEmpty() + node.activationOrigins
            }
        }
        return DefaultsEnvironment.ofPaths(cells, env.errors, env.warnings, origins)
    }

    /** The prefab's cell above the environment's: containers stack their steps, anything else is replaced. */
    private fun stack(under: DefaultsCell?, over: DefaultsCell): DefaultsCell = when {
        under is ListComposedCell && over is ListComposedCell && over.cellPoison == null -> ListComposedCell(
            under.descriptors + over.descriptors, under.origins + over.origins,
            stackReach(under.reachableBelow, under.descriptors.size, over.reachableBelow, over.descriptors.size),
            // A floor in the prefab cuts a conflict below it.
            under.cellPoison.takeIf { over.descriptors.none { it.seed == SeedOp.RESET || it.seed == SeedOp.RESTRICT } },
        )
        under is MapComposedCell && over is MapComposedCell && over.cellPoison == null -> MapComposedCell(
            under.descriptors + over.descriptors, under.origins + over.origins,
            stackReach(under.reachableBelow, under.descriptors.size, over.reachableBelow, over.descriptors.size),
            under.cellPoison.takeIf { over.descriptors.none { it.seed == SeedOp.RESET || it.seed == SeedOp.RESTRICT } },
            under.leafPoisons + over.leafPoisons,
        )
        else -> over
    }

    // The upper steps outrank every lower one.
    private fun stackReach(under: List<Set<Int>>?, underSize: Int, over: List<Set<Int>>?, overSize: Int): List<Set<Int>> {
        fun linear(n: Int) = (0 until n).map { j -> (0 until j).toSet() }
        return (under ?: linear(underSize)) + (over ?: linear(overSize)).map { s -> (0 until underSize).toSet() + s.map { it + underSize } }
    }
}
