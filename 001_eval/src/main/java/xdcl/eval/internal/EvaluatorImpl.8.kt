package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.data.ast.headText
import xdcl.eval.BodyEvaluator
import xdcl.eval.CompositionOrigin
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveList
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectiveMapEntry
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.ListDescriptor
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.PrimitiveValue
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SeedOp
import xdcl.eval.buildListValue
import xdcl.eval.kindLabel
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName

internal class EvaluatorImpl(
    private val prefabResolver: PrefabResolver
) : BodyEvaluator {

    private val errors: ArrayList<EvalError> = ArrayList()

    /** The active defaults environment for the current instance evaluation */
    private var activeDefaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY
    private var hasDefaults: Boolean = false
    private val ownerPath: ArrayList<String> = ArrayList()
    private var pathBarrier: Int = 0
    private var elementOwnerDepth: Int = 0

    /** Whether a union branch can accept the value's syntactic kind. */
    private fun branchAcceptsKind(branch: ResolvedType, value: Value): Boolean {
        // Primitive-looking values are decided by kind first; list, map and block shapes are only
        // checked when the value has no primitive kind.
        val primKind = value.primitiveKindOrNull
        if (primKind != null) {
            return when (branch) {
                is ResolvedPrimitive -> branch.kind == primKind
                is ResolvedRefinement -> verifyRefinementBranch(value, branch) != null
                else -> false
            }
        }
        return when (value) {
            is ListValue -> branch is ResolvedList
            is MapValue -> branch is ResolvedMap
            is AnonymousBlock -> branch is ResolvedRecord
            is IdentifierValue -> false
            is NamedBlock, is BoolValue, is IntValue, is FloatValue, is StringValue, is SymbolValue -> false
        }
    }

    /**
     * Evaluates the value as the refinement's base primitive and returns it
     * retyped to the refinement, or null when the kind or predicate doesn't match.
     */
    private fun verifyRefinementBranch(value: Value, branch: ResolvedRefinement): EffectivePrimitive? {
        // Checking the kind first keeps a value of another primitive kind from being converted at
        // all.
        if (value.primitiveKindOrNull != branch.base.kind) return null
        val prim = value.toPrimitiveValueOrNull() ?: return null
        // The candidate carries the base type while the predicate is checked and is retyped to the
        // refinement only after it passes.
        val candidate = EffectivePrimitive(prim, branch.base, value.loc, value.endLoc)
        if (!RefinementChecker.satisfies(candidate, branch.predicate)) return null
        return candidate.copy(type = branch)
    }

    private fun branchListString(union: ResolvedUnion): String =
        union.branches.joinToString(", ") { it.renderTypeName() }

    private fun evaluateRecordValue(value: Value, expected: ResolvedRecord): EffectiveValue? = when (value) {
        is AnonymousBlock -> evaluateRecord(value, expected.properties, expected.qname.last, expected)
        is NamedBlock -> evaluateRecordValueNamedBlock(value, expected)
        else -> typeMismatch(value, expected.renderTypeName())
    }

    /**
     * A named block in a record position must reference a prefab of exactly
     * the expected record; its content is evaluated under the prefab's defaults.
     */
    private fun evaluateRecordValueNamedBlock(value: NamedBlock, expected: ResolvedRecord): EffectiveValue? {
        val sn = value.simpleName
        if (sn != null) {
            val resolution = prefabResolver.resolveValue(sn.name, activeDefaults)
            if (resolution != null) {
                return when (resolution) {
                    is PrefabResolution.Found -> {
                        val scope = resolution.target
                        // Identity, not structural equality: the prefab must target this exact
                        // record type object.
                        if (scope === expected) {
                            withPrefabLayer(resolution) {
                                evaluateRecord(value, expected.properties, expected.qname.last, expected)
                            }
                        } else {
                            errors.add(prefabPositionMismatchError(resolution.prefabName,
                                scope.kindLabel, scope.qname.last,
                                "a ${expected.renderTypeName()}-typed value",
                                value.loc, value.endLoc))
                            null
                        }
                    }
                    is PrefabResolution.Poisoned -> {
                        errors.add(prefabPoisonedError(sn.name,
                            resolution.contributors, resolution.detail,
                            value.loc, value.endLoc))
                        null
                    }
                    is PrefabResolution.WrongKind -> {
                        errors.add(prefabPositionMismatchError(sn.name,
                            resolution.kindLabel, resolution.scopeName,
                            "a ${expected.renderTypeName()}-typed value",
                            value.loc, value.endLoc))
                        null
                    }
                }
            }
        }
        // Reached when the head has no simple name or the resolver knows no prefab by that name.
        errors.add(EvalError(value.loc,
            "config",
            "expected ${expected.renderTypeName()}; got '${headText(value.head)} {...}'",
            value.endLoc))
        return null
    }

    private fun evaluateList(value: Value, expected: ResolvedList): EffectiveValue? {
        // anonymous-block form → list op record
        if (value is AnonymousBlock) return evaluateListOpRecord(value, expected)

        val list = value as? ListValue
            ?: return typeMismatch(value, expected.renderTypeName())

        return EffectiveList(
            elements = evaluateListLiteralElements(list, expected),
            type = expected, loc = value.loc, endLoc = value.endLoc)
    }

    /**
     * Evaluates a list literal's elements against the element type, dropping
     * those that fail; under defaults this runs behind a path barrier.
     */
    private fun evaluateListLiteralElements(literal: ListValue, expected: ResolvedList): List<EffectiveValue> = underPathBarrier {
        // Elements that fail are dropped, so the result may be shorter than the literal.
        literal.elements.mapNotNull { elem -> evaluateValue(elem, expected.element) }
    }

    /**
     * Parses the op record's fields into op payloads, or null after any
     * diagnostic. `seed`, `reset` and `restrict` each set the value and
     * exclude one another; `prepend`, `append` and `remove` combine freely.
     */
    private fun parseListOpRecord(block: AnonymousBlock, expected: ResolvedList): ParsedListOps? {
        // An empty op record would describe no change at all, so it is rejected instead of being
        // treated as a no-op.
        if (block.properties.isEmpty()) {
            errors.add(EvalError(block.loc,
                "config",
                "empty '{ }' is not a valid op record for '${expected.renderTypeName()}'; " +
                    "specify at least one of {${LIST_OPS.joinToString(", ")}}",
                block.endLoc))
            return null
        }

        var seedOp: PropertyAssignment? = null
        var seed: SeedOp? = null
        var seedElements = emptyList<EffectiveValue>()
        var prepend = emptyList<EffectiveValue>()
        var append = emptyList<EffectiveValue>()
        var remove = emptyList<EffectiveValue>()
        // Scanning continues past a bad field so every problem in the op record is reported in one
        // pass; the whole record is rejected afterwards.
        var clean = true

        for (field in block.properties) {
            val opName = field.name.name
            if (opName !in LIST_OPS) {
                val suggestions = opSuggestionNames(opName, LIST_OPS)
                errors.add(EvalError(field.name.loc,
                    "config",
                    "unknown op '$opName' for '${expected.renderTypeName()}'; " +
                        "expected one of {${LIST_OPS.joinToString(", ")}}" +
                        (DidYouMean.formatSuffix(suggestions) ?: ""),
                    field.name.endLoc,
                    suggestionCode = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    structuredData = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null))
                clean = false; continue
            }
            if (opName in SEED_OPS) {
                if (seedOp != null) {
                    errors.add(EvalError(field.name.loc,
                        "config",
                        "'seed' / 'reset' / 'restrict' all set the value — choose one; " +
                            "'${seedOp.name.name}' already does",
                        field.name.endLoc))
                    clean = false; continue
                }
                // The seed op is claimed before its argument is checked, so a second seed op is
                // rejected even when the first had a non-list argument.
                seedOp = field
            }
            val arg = field.value
            if (arg !is ListValue) {
                errors.add(EvalError(arg.loc,
                    "config",
                    "op '$opName' expects a ${expected.renderTypeName()} list literal, got ${valueKind(arg)}",
                    arg.endLoc))
                clean = false; continue
            }
            // Elements that fail evaluation are dropped without marking the record unclean, so the
            // op still applies with the surviving elements.
            val elements = evaluateListLiteralElements(arg, expected)
            when (opName) {
                "seed" -> { seed = SeedOp.SEED; seedElements = elements }
                "reset" -> { seed = SeedOp.RESET; seedElements = elements }
                "restrict" -> { seed = SeedOp.RESTRICT; seedElements = elements }
                "prepend" -> prepend += elements
                "append" -> append += elements
                "remove" -> remove += elements
            }
        }
        if (!clean) return null
        return ParsedListOps(seed, seedElements, prepend, append, remove)
    }

    /**
     * An anonymous block in a list position is an op record whose fields are
     * op names. It is parsed to a single descriptor and folded through the
     * shared list builder.
     */
    private fun evaluateListOpRecord(block: AnonymousBlock, expected: ResolvedList): EffectiveValue? {
        val descriptor = extractConfigListDescriptor(block, expected) ?: return null
        return buildListValue(
            descriptors = listOf(descriptor),
            origins = listOf(CompositionOrigin.Config),
            type = expected, loc = block.loc, endLoc = block.endLoc)
            ?: error("a single descriptor can never structurally poison the fold")
    }

    /** Parses a config-level list expression to a [ListDescriptor]. */
    override fun extractListDescriptor(value: Value, expected: ResolvedList): ListDescriptor? {
        if (value is AnonymousBlock) {
            val ops = parseListOpRecord(value, expected) ?: return null
            return ListDescriptor(ops.seed, ops.seedElements, ops.prepend, ops.append, ops.remove, isEmpty = false)
        }
        if (value !is ListValue) {
            typeMismatch(value, expected.renderTypeName())
            return null
        }
        // a bare literal seeds the list
        return ListDescriptor(SeedOp.SEED, evaluateListLiteralElements(value, expected), isEmpty = false)
    }

    /**
     * Suggestions for a mistyped op name: close matches among the container's
     * own ops, otherwise the matching op of the other container kind.
     */
    private fun opSuggestionNames(opName: String, ownOps: Set<String>): List<String> {
        val own = DidYouMean.suggestNames(opName, ownOps.toList())
        if (own.isNotEmpty()) return own
        // The other container's op names are offered only when no close match exists among this
        // container's own ops.
        return crossContainerHint(opName)
    }

    private fun crossContainerHint(opName: String): List<String> = when (opName) {
        "put" -> listOf("append", "prepend")
        "append", "prepend" -> listOf("put")
        else -> emptyList()
    }

    private fun evaluateMap(value: Value, expected: ResolvedMap): EffectiveValue? {
        // anonymous-block form → map op record
        if (value is AnonymousBlock) return evaluateMapOpRecord(value, expected)

        val map = value as? MapValue
            ?: return typeMismatch(value, expected.renderTypeName())

        val entries = ArrayList<EffectiveMapEntry>(map.entries.size)
        // Duplicate detection relies on equality of the evaluated primitive values, not on the
        // source text of the keys.
        val seen = HashSet<PrimitiveValue>(map.entries.size)
        underPathBarrier {
            for (entry in map.entries) {
                val k = evaluateMapKey(entry.key, expected.key)
                val v = evaluateValue(entry.value, expected.value)
                // An entry whose key or value failed is left out, and the map is still returned
                // with the remaining entries.
                if (k != null && v != null) {
                    // The cast assumes evaluateMapKey only returns an EffectivePrimitive when it
                    // returns non-null; the raw primitive is what duplicate detection compares.
                    val kv = (k as EffectivePrimitive).value
                    // The first occurrence of a key wins; later duplicates are reported and
                    // dropped. A duplicate is only noticed when both its key and value evaluated,
                    // so a repeated key whose value failed is not reported as a duplicate.
                    if (!seen.add(kv)) {
                        errors.add(EvalError(entry.key.loc,
                            "config",
                            "duplicate map key ${kv.renderPrimitiveLiteral()}",
                            entry.key.endLoc))
                    } else {
                        entries.add(EffectiveMapEntry(k, attachEntryDoc(v, entry.docComment), entry.loc, entry.endLoc))
                    }
                }
            }
        }
        return EffectiveMap(entries, expected, value.loc, value.endLoc)
    }
}
