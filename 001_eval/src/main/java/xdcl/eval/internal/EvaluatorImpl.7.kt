package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.Value
import xdcl.data.ast.headText
import xdcl.eval.BodyEvaluator
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.ResolvedDefaultRule
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.kindLabel
import xdcl.eval.recordBranchNamed
import xdcl.eval.renderTypeName

/**
 * Evaluates values against resolved types, appending diagnostics to errors and returning null for
 * a value that fails. activeDefaults and hasDefaults are swapped while a prefab is evaluated, so
 * one instance's state changes during evaluation.
 */
class EvaluatorImpl(
    /**
     * The schema registry the evaluator consults for lookups.
     */
    private val registry: SchemaRegistry,
    /**
     * The pluggable prefab-name resolution layer
     * (see [PrefabResolver]).
     */
    private val prefabResolver: PrefabResolver,
    /**
     * Accumulator for evaluator-layer diagnostics
     * (presence, refinement violations, narrowing mismatches, type
     * mismatches).
     */
    private val errors: ArrayList<EvalError>,
    /**
     * The defaults environment in effect for this subtree.
     */
    private var activeDefaults: DefaultsEnvironment,
    /**
     * `true` iff at least one default is in scope at this depth (i.e.
     * [activeDefaults] is non-empty); recomputed whenever [activeDefaults]
     * is replaced.
     */
    private var hasDefaults: Boolean,
    /**
     * Defaults rule resolver used in [evaluateValue]'s dispatch for
     * [ResolvedDefaultRule] types.
     */
    private val ruleResolver: DefaultsRuleResolver,
) : BodyEvaluator {

    // ----- value dispatch -----

    private fun evaluateValue(value: Value, expected: ResolvedType): EffectiveValue? = when (expected) {
        is ResolvedPrimitive -> evaluatePrimitive(value, expected)
        is ResolvedList -> evaluateList(value, expected)
        is ResolvedMap -> evaluateMap(value, expected)
        is ResolvedRecord -> evaluateRecordValue(value, expected)
        is ResolvedUnion -> resolveUnion(value, expected)
        is ResolvedRefinement -> evaluateRefinement(value, expected)
        // ResolvedDefaultRule is matched by equality, not by type, so it is a single shared value.
        ResolvedDefaultRule -> evaluateDefaultRule(value)
        is ResolvedTemplate, is ResolvedExtension -> {
            // Template and extension types are not expected at a value
            // position; surface as an internal error rather than
            // silently passing through unevaluated.
            errors += EvalError(
                value.loc, "config",
                "internal error: ${renderTypeName(expected)} type at value position",
                value.endLoc,
            )
            null
        }
    }

    private fun evaluateDefaultRule(value: Value): EffectiveValue? {
        // `@defaults` rule-block dispatch. The block form is
        // `Head { … }` parsed as a NamedBlock; the rule resolver
        // handles the rest.
        if (value !is NamedBlock) {
            // Any other value shape, including an anonymous block, is rejected here before the
            // rule resolver is called.
            errors += EvalError(value.loc, "config", "expected a defaults rule ('Head { … }')", value.endLoc)
            return null
        }
        return ruleResolver.resolve(registry, value) as EffectiveValue?
    }

    private fun evaluateRefinement(value: Value, expected: ResolvedRefinement): EffectiveValue? {
        // Evaluate against the underlying primitive. If that fails,
        // primitive returns null with its own error.
        val primitive = evaluatePrimitive(value, expected.base) as? EffectivePrimitive ?: return null
        // A failed base check has already reported its own error, so no refinement error is added
        // on top.
        return applyRefinement(primitive, expected, value.loc, value.endLoc)
    }

    /**
     * The underlying primitive result is already in hand
     * (`EffectivePrimitive`): validate the predicate and rewrap with
     * the refinement's narrowed type label.
     */
    private fun applyRefinement(
        primitive: EffectivePrimitive,
        expected: ResolvedRefinement,
        loc: Int,
        endLoc: Int,
    ): EffectiveValue? {
        // The did-you-mean code and its suggestion data are set together, and only when at least
        // one suggestion exists.
        if (!RefinementChecker.satisfies(primitive, expected.predicate)) {
            val suggestions = RefinementChecker.suggestionNames(primitive, expected.predicate)
            errors += EvalError(
                loc, "config",
                RefinementChecker.violationMessage(primitive, expected),
                endLoc,
                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
            )
            return null
        }
        // Only the type label changes to the refinement; the evaluated primitive is kept as it is.
        return primitive.copy(type = expected)
    }

    private fun resolveUnion(value: Value, expected: ResolvedUnion): EffectiveValue? {
        // Named `Name { … }` and anonymous `{ … }` block values pick a
        // record branch first (see [selectUnionRecordBranch]); a named
        // value may also resolve to a prefab, which is then evaluated
        // under the prefab's defaults environment. Non-block values are
        // dispatched by value kind below.
        when (val selection = selectUnionRecordBranch(value, expected, true)) {
            is BranchSelection.Failed -> return null
            is BranchSelection.Matched -> {
                val branch = selection.branch
                val prefab = selection.prefab
                // Without a prefab, the branch is evaluated under the defaults already in scope.
                if (prefab == null) {
                    return when (value) {
                        is NamedBlock -> evaluateRecord(value, branch.properties, branch.qname.last, branch)
                        else -> evaluateValue(value, branch)
                    }
                }
                // Prefab branch: evaluate under the prefab's defaults
                // environment and restore the enclosing one afterwards.
                val savedDefaults = activeDefaults
                // hasDefaults is saved with activeDefaults so the pair stays consistent after the
                // restore.
                val savedHasDefaults = hasDefaults
                activeDefaults = prefab.environment
                hasDefaults = !activeDefaults.isEmpty()
                // recomputeCursors runs after every change to activeDefaults, both here and in the
                // restore below.
                recomputeCursors()
                // The finally block restores the enclosing environment even when evaluation
                // throws.
                try {
                    return when (value) {
                        is NamedBlock -> evaluateRecord(value, branch.properties, branch.qname.last, branch)
                        else -> evaluateValue(value, branch)
                    }
                } finally {
                    activeDefaults = savedDefaults
                    hasDefaults = savedHasDefaults
                    recomputeCursors()
                }
            }
            is BranchSelection.NotABlock -> {}
        }

        // Non-block value: filter by value kind.
        val kindMatches = expected.branches.filter { branchAcceptsKind(it, value) }
        if (kindMatches.isEmpty()) {
            errors += EvalError(
                value.loc, "config",
                "value of type ${valueKind(value)} does not match union [${branchListString(expected)}]",
                value.endLoc,
            )
            return null
        }
        // A refinement branch goes through verifyRefinementBranch instead of the general dispatch.
        if (kindMatches.size == 1) {
            val only = kindMatches[0]
            return when (only) {
                is ResolvedRefinement -> verifyRefinementBranch(value, only)
                else -> evaluateValue(value, only)
            }
        }
        // When two or more non-record branches accept the value kind, none is chosen; this is
        // reported as an error.
        errors += EvalError(
            value.loc, "config",
            "value matches multiple non-record branches of union [${branchListString(expected)}]; this is not supported",
            value.endLoc,
        )
        return null
    }

    private fun selectUnionRecordBranch(value: Value, expected: ResolvedUnion, allowPrefab: Boolean): BranchSelection {
        // Name-first routing means a record branch whose last name segment matches wins over a
        // prefab with the same name.
        if (value is NamedBlock) {
            // Name-first routing: a record branch whose last name segment
            // matches, then a prefab in scope.
            val match = value.soleName?.let { expected.recordBranchNamed(it) }
            if (match != null) {
                return BranchSelection.Matched(match)
            }
            val sn = value.simpleName
            // The prefab lookup uses the defaults active at this point, so the same name can
            // resolve differently in different scopes.
            if (allowPrefab && sn != null) {
                val resolution = prefabResolver.resolveValue(sn.name, activeDefaults)
                if (resolution != null) {
                    return when (resolution) {
                        is PrefabResolution.Found -> {
                            val scope = resolution.target
                            // The identity check requires the prefab target to be this union's own
                            // branch instance; an equal but separate record is rejected.
                            if (scope is ResolvedRecord && expected.branches.any { it === scope }) {
                                return BranchSelection.Matched(scope, resolution)
                            }
                            errors += prefabPositionMismatchError(
                                resolution.prefabName,
                                scope.kindLabel,
                                scope.qname.last,
                                "a branch of union [${branchListString(expected)}]",
                                value.loc,
                                value.endLoc,
                            )
                            BranchSelection.Failed
                        }
                        is PrefabResolution.Poisoned -> {
                            errors += prefabPoisonedError(
                                sn.name,
                                resolution.contributors,
                                resolution.detail,
                                value.loc,
                                value.endLoc,
                            )
                            BranchSelection.Failed
                        }
                        is PrefabResolution.WrongKind -> {
                            errors += prefabPositionMismatchError(
                                sn.name,
                                resolution.kindLabel,
                                resolution.scopeName,
                                "a branch of union [${branchListString(expected)}]",
                                value.loc,
                                value.endLoc,
                            )
                            BranchSelection.Failed
                        }
                    }
                }
            }
            // Suggestions for an unknown name come only from prefab candidates, and the list is
            // empty when prefabs are not allowed.
            val prefabSuggestions = if (allowPrefab) unionPrefabCandidates(expected) else emptyList()
            val suggestions = if (sn != null) DidYouMean.suggestNames(sn.name, prefabSuggestions) else emptyList()
            // formatSuffix returning null means no suggestion text is appended.
            val suffix = DidYouMean.formatSuffix(suggestions) ?: ""
            errors += EvalError(
                value.loc, "config",
                "'${value.head.headText()}' is not a valid branch of union [${branchListString(expected)}]$suffix",
                value.endLoc,
                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
            )
            return BranchSelection.Failed
        }
        if (value !is AnonymousBlock) {
            // The caller takes this as a signal to fall back to kind-based filtering.
            return BranchSelection.NotABlock
        }
        val candidates = expected.branches.filterIsInstance<ResolvedRecord>().filter { branchAcceptsKind(it, value) }
        if (candidates.isEmpty()) {
            errors += EvalError(
                value.loc, "config",
                "value of type ${valueKind(value)} does not match union [${branchListString(expected)}]",
                value.endLoc,
            )
            return BranchSelection.Failed
        }
        // A single kind-compatible record branch is chosen without the key-acceptance check below.
        if (candidates.size == 1) {
            return BranchSelection.Matched(candidates[0])
        }
        // Structural scoring: among the branches that accept the provided
        // keys, a uniquely highest-scoring branch wins.
        val configKeys = value.properties.map { it.name.name }.toSet()
        val accepting = candidates.filter { registry.recordBranchAcceptsKeys(configKeys, it) }
        if (accepting.isEmpty()) {
            errors += EvalError(
                value.loc, "config",
                "value does not structurally match any branch of union [${branchListString(expected)}]",
                value.endLoc,
            )
            return BranchSelection.Failed
        }
        // For example, with keys {a, b}, if branches X and Y both accept and score 2 and 1, X
        // wins. If both score 2, the result is ambiguous and fails.
        val maxScore = accepting.maxOf { registry.recordBranchScore(configKeys, it) }
        val topBranches = accepting.filter { registry.recordBranchScore(configKeys, it) == maxScore }
        if (topBranches.size == 1) {
            return BranchSelection.Matched(topBranches[0])
        }
        // The names of the tied branches go into both the message and the diagnostic data, so the
        // user can pick one with 'BranchName { ... }'.
        val branchNames = topBranches.map { renderTypeName(it) }
        errors += EvalError(
            value.loc, "config",
            "ambiguous record value matches branches [${branchNames.joinToString(", ")}]; clarify with 'BranchName { ... }'",
            value.endLoc,
            code = "C-AMBIGUOUS-UNION-BRANCH",
            data = DiagnosticData.AmbiguousBranches(branchNames),
        )
        return BranchSelection.Failed
    }

}
