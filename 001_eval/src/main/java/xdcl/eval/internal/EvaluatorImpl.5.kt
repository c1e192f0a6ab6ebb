package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.CleanMapEntry
import xdcl.eval.CompositionOrigin
import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.DiagnosticData
import xdcl.eval.EffectiveComposedList
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.EvalWarning
import xdcl.eval.LeafPoison
import xdcl.eval.ListDescriptor
import xdcl.eval.MapFoldResult
import xdcl.eval.MapValueFold
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonKind
import xdcl.eval.PoisonPathStep
import xdcl.eval.PoisonedMapEntry
import xdcl.eval.Provenance
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedProperty
import xdcl.eval.ScopeKey
import xdcl.eval.SeedOp
import xdcl.eval.relatedLocations
import xdcl.eval.renderTypeName
import xdcl.eval.valueKey

class EvaluatorImpl : BodyEvaluator {
    /**
     * Diagnostics accumulate across calls on this instance, and nothing here clears them.
     */
    private val errors = ArrayList<EvalError>()
    private val warnings = ArrayList<EvalWarning>()
    private fun toCompositionOrigin(origin: ContainerOrigin): CompositionOrigin.Contribution =
        CompositionOrigin.Contribution(
            origin.documentName, origin.stratum, origin.rank, origin.scope, origin.loc, origin.endLoc, origin.prefab,
        )

    private fun defaultsProvenance(source: ScopeKey, documentName: String, loc: Int, endLoc: Int, stratum: String, prefab: String?): Provenance =
        if (prefab != null) {
            // A non-null prefab always selects Prefab provenance, whatever the stratum. Only
            // prefab-free origins become UserDefault.
            Provenance.Prefab(prefab, source, documentName, loc, endLoc, stratum)
        } else {
            Provenance.UserDefault(source, documentName, loc, endLoc, stratum)
        }

    private fun plainDefaultProvenance(origin: ContainerOrigin): Provenance =
        defaultsProvenance(origin.scope, origin.documentName, origin.loc, origin.endLoc, origin.stratum, origin.prefab)

    /**
     * Builds a container-defaults [EffectiveProperty]. When [configAssignment] is given, the property is
     * located at the config assignment's name span; otherwise both ends are -1.
     */
    private fun containerProperty(rp: ResolvedProperty, value: EffectiveValue, provenance: Provenance, configAssignment: PropertyAssignment?): EffectiveProperty =
        EffectiveProperty(
            name = rp.name, type = rp.type, value = value, source = provenance,
            loc = configAssignment?.name?.loc ?: -1,
            endLoc = configAssignment?.name?.endLoc ?: -1,
        )

    /** Reports a C-DEFAULT-CONFLICT at [block] for a container property whose defaults composed to a [ContainerPoison]. */
    private fun containerPoisonError(propName: String, ownerLabel: String, poison: ContainerPoison, block: Block) {
        val message = "conflicting defaults for property '$propName' on '$ownerLabel': " +
            poison.contributors.joinToString(" and ") { containerPoisonErrorLambda(it) } +
            " (${poison.detail}); set it explicitly to resolve the conflict"
        val locs = relatedLocations(poison.contributors)
        // Contributors without a literal are skipped, and repeated literals are listed once.
        val macroEntries = poison.contributors.mapNotNull { it.valueLiteral }.distinct()
        val escapes = poison.escapes
        errors.add(
            EvalError(
                block.loc, "config", message, block.endLoc, "C-DEFAULT-CONFLICT", locs,
                DiagnosticData.ConflictingDefaults(
                    propName,
                    macroEntries,
                    escapes,
                    pathTo(propName),
                    poison.contributors,
                    poison.detail,
                ),
            ),
        )
    }

    /**
     * Keeps the leaf poisons whose path still reaches a value in [fold] that config did not set: a scalar
     * from a non-config origin, or any other value under a top-level key config never touched.
     */
    private fun survivingLeafPoisons(
        fold: MapFoldResult,
        leafPoisons: List<LeafPoison>,
        origins: List<CompositionOrigin>,
        configTouchedKeys: Set<Any>,
    ): List<LeafPoison> =
        leafPoisons.filter { lp ->
            when (val terminal = foldValueAt(fold, lp.path)) {
                // The poison's path no longer reaches anything in the fold, so it has nothing left
                // to report and is dropped.
                null -> false
                is MapValueFold.ScalarValue -> origins.getOrNull(terminal.originIndex) != CompositionOrigin.Config
                else -> valueKey((lp.path.first() as PoisonPathStep.Key).key) !in configTouchedKeys
            }
        }

    /**
     * The [MapValueFold] at [path] inside [fold], or null when the path leaves the fold or passes a
     * shape it cannot descend.
     */
    private fun foldValueAt(fold: MapFoldResult, path: List<PoisonPathStep>): MapValueFold? {
        // The path must be non-empty and must start with a Key step, because top-level fold
        // entries are only reachable by key. Keys are compared through valueKey, not by raw
        // equality. A missing top-level key ends the lookup with null.
        var current: MapValueFold? = (path.first() as PoisonPathStep.Key).let { key ->
            fold.entries.firstOrNull { valueKey(it.key) == valueKey(key.key) }?.value
        } ?: return null
        for (step in path.drop(1)) {
            // A null here means the previous step met a shape it cannot descend. A Key step needs
            // a MapValue and a Leaf step needs a RecordMerge, so a Key step on a record yields
            // null.
            val value = current ?: return null
            current = when (step) {
                is PoisonPathStep.Key ->
                    (value as? MapValueFold.MapValue)?.fold?.entries
                        ?.firstOrNull { valueKey(it.key) == valueKey(step.key) }?.value
                is PoisonPathStep.Leaf ->
                    (value as? MapValueFold.RecordMerge)?.leaves?.firstOrNull { it.first == step.name }?.second
            }
        }
        return current
    }

    /** Reports every poison found inside a property's materialized value, one per poisoned leaf. */
    private fun emitMaterializedPoisons(propName: String, ownerLabel: String, value: EffectiveValue, block: Block) {
        // This is a cheap pre-check. collectPoisons would emit nothing for a clean value, and the
        // check avoids allocating a path list.
        if (!containsPoison(value)) return
        collectPoisons(value, ArrayList()) { path, contributors, detail, kind, escapes ->
            emitMaterializedPoisonsLambda(block, propName, ownerLabel, path, contributors, detail, kind, escapes)
        }
    }

    private fun poisonAdvice(kind: PoisonKind): String =
        when (kind) {
            PoisonKind.Precomputed -> "; set it explicitly to resolve the conflict"
            // Restrict collisions get no "set it explicitly" suffix, unlike the other two kinds.
            // Their error text instead asks to drop one restrict or make the values agree.
            PoisonKind.StructuralRestrictCollision -> ""
            PoisonKind.StructuralWindowInversion -> "; set it explicitly to resolve the conflict"
        }

    private fun containsPoison(value: EffectiveValue): Boolean = when (value) {
        is EffectivePoison -> true
        // A poisoned entry counts by itself; a clean one may hold a poison further down.
        is EffectiveComposedMap -> value.entries.any { it is PoisonedMapEntry || (it is CleanMapEntry && containsPoison(it.value)) }
        is EffectiveMap -> value.entries.any { containsPoison(it.value) }
        is EffectiveRecord -> value.properties.any { containsPoison(it.value) }
        else -> false
    }

    private fun collectPoisons(
        value: EffectiveValue,
        path: ArrayList<PoisonPathStep>,
        emit: (List<PoisonPathStep>, List<PoisonContributor>, String, PoisonKind, List<String>) -> Unit,
    ) {
        // The same path list is shared by the whole walk. Each emit gets a copy because the list
        // keeps changing after the call, and every add below is paired with a removeAt, so the
        // path is back to its starting length once a branch returns.
        when (value) {
            is EffectivePoison -> emit(ArrayList(path), value.contributors, value.detail, value.kind, value.escapes)
            is EffectiveComposedMap -> value.entries.forEach { entry ->
                path.add(PoisonPathStep.Key(entry.key))
                when (entry) { // a poisoned entry is itself the poison; a clean one may hide one deeper.
                    is PoisonedMapEntry -> emit(ArrayList(path), entry.contributors, entry.detail, entry.kind, entry.escapes)
                    is CleanMapEntry -> collectPoisons(entry.value, path, emit)
                }
                // Pops the key pushed for this entry, so siblings don't inherit it.
                path.removeAt(path.size - 1)
            }
            is EffectiveMap -> value.entries.forEach { entry ->
                path.add(PoisonPathStep.Key(entry.key))
                collectPoisons(entry.value, path, emit)
                path.removeAt(path.size - 1)
            }
            is EffectiveRecord -> value.properties.forEach { prop ->
                path.add(PoisonPathStep.Leaf(prop.name))
                collectPoisons(prop.value, path, emit)
                path.removeAt(path.size - 1)
            }
            else -> {}
        }
    }

    private fun containerWindowInversionError(propName: String, ownerLabel: String, block: Block) {
        errors.add(
            EvalError(
                block.loc, "config",
                "conflicting defaults for property '$propName' on '$ownerLabel': a reset sits above a restrict \u2014 the floor discards the lock, the lock forbids the floor; set it explicitly to resolve the conflict",
                block.endLoc, "C-COMPOSE-WINDOW-INVERSION",
            ),
        )
    }

    private fun containerRestrictCollisionError(propName: String, ownerLabel: String, block: Block) {
        errors.add(
            EvalError(
                block.loc, "config",
                "conflicting defaults for property '$propName' on '$ownerLabel': a restrict sits above another restrict with a different value \u2014 the lower lock forbids everything above it, the higher lock asserts otherwise; drop one of the two restricts, or make their values agree",
                block.endLoc, "C-COMPOSE-RESTRICT-COLLISION",
            ),
        )
    }

    /** Warns when config writes an empty list literal while contributed elements still remain. */
    private fun emitEmptySeedWarningForList(configAssignment: PropertyAssignment, value: EffectiveValue) {
        val configValue = configAssignment.value
        // Only a literal empty list triggers this check. Non-empty literals and op blocks never
        // warn here.
        if (configValue is ListValue && configValue.elements.isEmpty()) {
            // A value that did not compose into a list cannot carry contributed elements, so it
            // gets no warning.
            val composed = value as? EffectiveComposedList ?: return
            // If composition also ended empty, the empty seed did what it says and nothing is
            // reported.
            if (composed.elements.isEmpty()) return
            warnings.add(
                EvalWarning(
                    configValue.loc, "config",
                    "'[]' sets an empty seed but ${composed.elements.size} contributed element(s) remain \u2014 write '{ reset [] }' to empty the value (W-COMPOSE-NONEMPTY-EMPTY-SEED)",
                    configValue.endLoc, "W-COMPOSE-NONEMPTY-EMPTY-SEED",
                ),
            )
        }
    }

    /** Warns when config writes an empty map literal while contributed entries still remain. */
    private fun emitEmptySeedWarningForMap(configAssignment: PropertyAssignment, value: EffectiveValue) {
        val configValue = configAssignment.value
        if (configValue is MapValue && configValue.entries.isEmpty()) {
            // Same rules as the list case: only a composed map with at least one entry warns.
            val composed = value as? EffectiveComposedMap ?: return
            if (composed.entries.isEmpty()) return
            warnings.add(
                EvalWarning(
                    configValue.loc, "config",
                    "'[:]' sets an empty seed but ${composed.entries.size} contributed element(s) remain \u2014 write '{ reset [:] }' to empty the value (W-COMPOSE-NONEMPTY-EMPTY-SEED)",
                    configValue.endLoc, "W-COMPOSE-NONEMPTY-EMPTY-SEED",
                ),
            )
        }
    }

    /**
     * Turns a config value for a list property into a [ListDescriptor]: an [AnonymousBlock] of list ops,
     * or a plain list literal used as the seed. Any other value is reported as a type mismatch.
     */
    private fun extractConfigListDescriptor(value: Value, expected: ResolvedList): ListDescriptor? =
        when (value) {
            is AnonymousBlock -> {
                // A null from the op parser becomes a null descriptor, and no descriptor is built
                // from a partial parse.
                val parsed = parseListOpRecord(value, expected) ?: return null
                // Both the op-block form and the literal form set overrideFresh, so any
                // config-written list descriptor carries it.
                ListDescriptor(parsed.seed, parsed.seedElements, parsed.prepend, parsed.append, parsed.remove, overrideFresh = true)
            }
            is ListValue -> ListDescriptor(
                SeedOp.SEED, evaluateListLiteralElements(value, expected),
                overrideFresh = true,
            )
            else -> {
                // Anything other than a block or a list literal is reported here and yields null.
                // No default is substituted.
                typeMismatch(value, renderTypeName(expected))
                null
            }
        }
}
