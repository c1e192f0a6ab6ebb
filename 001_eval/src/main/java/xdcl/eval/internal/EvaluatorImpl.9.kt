package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.DocComment
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.CompositionOrigin
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.MapDescriptor
import xdcl.eval.MapValueContribution
import xdcl.eval.PrimitiveValue
import xdcl.eval.RecordLeafContribution
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.SeedOp
import xdcl.eval.buildMapValue
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName

internal class EvaluatorImpl(private val registry: SchemaRegistry) : BodyEvaluator {
    private val errors = ArrayList<EvalError>()

    /** Set while this evaluator runs a defaults-schema body. */
    private var hasDefaults: Boolean = false

    /** The lexical path of the entities currently being assembled, innermost last. */
    private val ownerPath = ArrayList<String>()

    /**
     * A counter over [ownerPath]: while it is positive, a position asks for its ownership
     * BELOW the barrier instead. It is raised around the evaluation of map literal entries.
     */
    private var pathBarrier: Int = 0

    /**
     * The [ownerPath] size in effect only inside the current element's value evaluation,
     * zero outside.
     */
    private var elementOwnerDepth: Int = 0

    // --- helpers ---

    /** Attaches the entry's doc comment to a defaults entry; other values pass through. */
    private fun attachEntryDoc(resolved: EffectiveValue, docComment: DocComment?): EffectiveValue {
        if (docComment != null && resolved is EffectiveDefaultsEntry) {
            // Only defaults entries carry a doc comment. They get a copy with the text; any other
            // value is returned unchanged.
            return resolved.copy(doc = docComment.text)
        }
        return resolved
    }

    /**
     * Entries are evaluated under the path barrier, so positions inside the literal take their
     * ownership below the barrier rather than from the enclosing entity.
     */
    private fun evaluateMapLiteralEntries(
        value: MapValue,
        expected: ResolvedMap,
    ): List<Pair<EffectiveValue, MapValueContribution>> =
        underPathBarrier {
            val entries = ArrayList<Pair<EffectiveValue, MapValueContribution>>(value.entries.size)
            val seenKeys = HashSet<PrimitiveValue>(value.entries.size)
            for (entry in value.entries) {
                val keyResolved = evaluateMapKey(entry.key, expected.key)
                val contribution = mapValueContribution(entry.value, expected.value)
                // An entry whose key or value failed is dropped; its evaluation has already
                // recorded the error. A failed key is never added to seenKeys, so it cannot
                // trigger a duplicate report.
                if (keyResolved == null || contribution == null) continue
                // Keys are compared by their primitive value. For `{a: 1, a: 2}`, the first `a` is
                // kept and the second is reported and skipped.
                val keyPrim = (keyResolved as EffectivePrimitive).value
                if (!seenKeys.add(keyPrim)) {
                    errors +=
                        EvalError(
                            entry.key.loc,
                            "config",
                            "duplicate map key ${renderPrimitiveLiteral(keyPrim)}",
                            endLoc = entry.key.endLoc,
                        )
                    continue
                }
                entries += keyResolved to contribution
            }
            entries
        }

    /**
     * List, map, record and union value types stay as contributions carrying their source spans.
     * Every other type is evaluated directly to a scalar.
     */
    private fun mapValueContribution(value: Value, valueType: ResolvedType): MapValueContribution? =
        when (valueType) {
            is ResolvedList ->
                extractListDescriptor(value, valueType)?.let {
                    MapValueContribution.NestedList(it, value.loc, value.endLoc)
                }
            is ResolvedMap ->
                extractMapDescriptor(value, valueType)?.let {
                    MapValueContribution.NestedMap(it, value.loc, value.endLoc)
                }
            is ResolvedRecord -> recordContribution(value, valueType)
            is ResolvedUnion -> unionContribution(value, valueType)
            else -> evaluateValue(value, valueType)?.let { MapValueContribution.Scalar(it) }
        }

    private fun unionContribution(value: Value, expected: ResolvedUnion): MapValueContribution? =
        when (val selection = selectUnionRecordBranch(value, expected)) {
            is BranchSelection.Failed -> null
            is BranchSelection.Matched -> {
                // A matched block is built against the chosen branch's record type, and that
                // branch is kept as the union's type.
                val inner = recordContribution(value, selection.branch) ?: return null
                MapValueContribution.UnionValue(selection.branch, inner, value.loc, value.endLoc)
            }
            is BranchSelection.NotABlock -> {
                // A value that is not a block is resolved against the whole union and tagged with
                // the type it resolved to.
                val evaluated = resolveUnion(value, expected) ?: return null
                MapValueContribution.UnionValue(
                    evaluated.type,
                    MapValueContribution.Scalar(evaluated),
                    value.loc,
                    value.endLoc,
                )
            }
        }

    private fun recordContribution(value: Value, recordType: ResolvedRecord): MapValueContribution? {
        val properties =
            when (value) {
                is AnonymousBlock -> value.properties
                is NamedBlock -> value.properties
                else -> {
                    // Not a block: the regular record path reports the problem.
                    evaluateRecordValue(value, recordType)
                    // Non-block values are passed to the regular record path only so it reports
                    // the mismatch. No contribution results.
                    return null
                }
            }
        val byName = recordType.properties.associateBy { it.name }
        val leaves = ArrayList<RecordLeafContribution>(properties.size)
        for (assignment in properties) {
            val rp = byName[assignment.name.name]
            // An unknown property is reported with suggestions when there are any. The remaining
            // properties are still collected.
            if (rp == null) {
                val suggestions = registry.unknownPropertySuggestions(assignment.name.name, recordType)
                errors +=
                    EvalError(
                        assignment.name.loc,
                        "config",
                        registry.unknownPropertyMessage(assignment.name.name, recordType),
                        endLoc = assignment.name.endLoc,
                        errorCode = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                        suggestions = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
                    )
                continue
            }
            // A property whose value fails is left out, so the record contribution can be partial
            // while errors are pending.
            val contribution = mapValueContribution(assignment.value, rp.type) ?: continue
            leaves +=
                RecordLeafContribution(
                    assignment.name.name,
                    contribution,
                    assignment.name.loc,
                    assignment.name.endLoc,
                )
        }
        return MapValueContribution.NestedRecord(recordType, leaves, value.loc, value.endLoc)
    }

    private fun parseMapOpRecord(block: AnonymousBlock, expected: ResolvedMap): ParsedMapOps? {
        var ok = true
        // An empty op record is rejected outright rather than treated as a no-op.
        if (block.properties.isEmpty()) {
            errors +=
                EvalError(
                    block.loc,
                    "config",
                    "empty '{ }' is not a valid op record for '${expected.renderTypeName()}'; specify at least one of " +
                        "{${MAP_OPS.joinToString(", ")}}",
                    endLoc = block.endLoc,
                )
            return null
        }
        var seedProp: PropertyAssignment? = null
        var seedOp: SeedOp? = null
        var seedList: List<Pair<EffectiveValue, MapValueContribution>> = emptyList()
        var putList: List<Pair<EffectiveValue, MapValueContribution>> = emptyList()
        var removeList: List<EffectiveValue> = emptyList()
        for (p in block.properties) {
            val opName = p.name.name
            if (opName !in MAP_OPS) {
                val suggestions = opSuggestionNames(opName, MAP_OPS)
                errors +=
                    EvalError(
                        p.name.loc,
                        "config",
                        "unknown op '$opName' for '${expected.renderTypeName()}'; expected one of " +
                            "{${MAP_OPS.joinToString(", ")}}${DidYouMean.formatSuffix(suggestions) ?: ""}",
                        endLoc = p.name.endLoc,
                        errorCode = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                        suggestions = suggestions.takeIf { it.isNotEmpty() }?.let { DiagnosticData.Suggestions(it) },
                    )
                // Errors set ok to false but the loop continues, so every problem in the block is
                // reported in one pass before null is returned.
                ok = false
                continue
            }
            if (opName in SEED_OPS) {
                // Only one of seed, reset and restrict is allowed. The first one is kept and each
                // later one is reported at its name.
                if (seedProp != null) {
                    errors +=
                        EvalError(
                            p.name.loc,
                            "config",
                            "'seed' / 'reset' / 'restrict' all set the value — choose one; '${seedProp.name.name}' " +
                                "already does",
                            endLoc = p.name.endLoc,
                        )
                    ok = false
                    continue
                }
                // The seed op is claimed before its payload is checked, so a second seed-like op
                // is reported as a conflict even when the first one's payload is invalid.
                seedProp = p
            }
            val payload = p.value
            if (opName == "remove") {
                // must be a list literal `[k1, …]`
                if (payload !is ListValue) {
                    errors +=
                        EvalError(
                            payload.loc,
                            "config",
                            "op 'remove' expects a list of ${expected.key.renderTypeName()} keys, got ${valueKind(payload)}",
                            endLoc = payload.endLoc,
                        )
                    ok = false
                    continue
                }
                // Several 'remove' properties accumulate. Each payload is evaluated as a list
                // whose element type is the map's key type.
                removeList = removeList + evaluateListLiteralElements(payload, ResolvedList(expected.key))
                continue
            }
            if (payload !is MapValue) {
                errors +=
                    EvalError(
                        payload.loc,
                        "config",
                        "op '$opName' expects a ${expected.renderTypeName()} map literal, got ${valueKind(payload)}",
                        endLoc = payload.endLoc,
                    )
                ok = false
                continue
            }
            val entries = evaluateMapLiteralEntries(payload, expected)
            // Several 'put' properties accumulate, but a later seed-like op cannot occur because
            // of the check above.
            when (opName) {
                "seed" -> {
                    seedOp = SeedOp.SEED
                    seedList = entries
                }

                "reset" -> {
                    seedOp = SeedOp.RESET
                    seedList = entries
                }

                "restrict" -> {
                    seedOp = SeedOp.RESTRICT
                    seedList = entries
                }

                "put" -> putList = putList + entries
            }
        }
        // A key in BOTH seed(or reset/restrict)+put ⇒ ambiguous last-wins ⇒ error.
        if (seedList.isNotEmpty() && putList.isNotEmpty()) {
            // seedList can only be non-empty after a seed-like op was accepted, so seedProp is
            // non-null in the message below. Every overlapping put key is reported, not just the
            // first.
            val seedKeys = seedList.associate { (k, _) -> (k as EffectivePrimitive).value to k }
            for ((keyVal, _) in putList) {
                val k = (keyVal as EffectivePrimitive).value
                if (k in seedKeys) {
                    errors +=
                        EvalError(
                            keyVal.loc,
                            "config",
                            "key ${renderPrimitiveLiteral(k)} is set by both '${seedProp!!.name.name}' and 'put' in one " +
                                "block — a key may appear in only one of them",
                            endLoc = keyVal.endLoc,
                        )
                    ok = false
                }
            }
        }
        if (!ok) return null
        return ParsedMapOps(
            seedOp,
            seedList,
            putList,
            removeList,
        )
    }

    /** Evaluates an op record to its full map value. */
    private fun evaluateMapOpRecord(block: AnonymousBlock, expected: ResolvedMap): EffectiveValue? {
        // The record is folded alone with a Config origin and no domains or refine paths, so only
        // its own ops shape the result.
        val descriptor = extractConfigMapDescriptor(block, expected) ?: return null
        // A single descriptor can never structurally poison (no overlap), so the fold succeeds.
        return buildMapValue(
            descriptors = listOf(descriptor),
            origins = listOf(CompositionOrigin.Config),
            domains = emptyList(),
            refinePaths = emptyList(),
            mapType = expected,
            loc = block.loc,
            endLoc = block.endLoc,
        )
            ?: error("a single descriptor can never structurally poison the fold")
    }

    override fun extractMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor? {
        return if (value is AnonymousBlock) {
            val parsed = parseMapOpRecord(value, expected) ?: return null
            // seed is null when the record has no seed, reset or restrict op. The last argument
            // marks the descriptor as not coming from defaults.
            MapDescriptor(parsed.seed, parsed.seedEntries, parsed.put, parsed.removeKeys, false)
        } else if (value is MapValue) {
            // A bare map literal behaves like an op record holding only 'seed'.
            MapDescriptor(SeedOp.SEED, evaluateMapLiteralEntries(value, expected), fromDefaults = false)
        } else {
            typeMismatch(value, expected.renderTypeName())
            null
        }
    }

    private fun evaluateMapKey(key: Value, expected: ResolvedType): EffectiveValue? =
        if (key is IdentifierValue) {
            // Map keys written as identifiers go through the identifier key adapter.
            identifierKeyAdapter(key, expected) ?: return null
        } else {
            evaluateValue(key, expected) ?: return null
        }
}
