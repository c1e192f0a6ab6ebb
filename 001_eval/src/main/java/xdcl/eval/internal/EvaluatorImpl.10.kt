package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.PrefabResolution
import xdcl.eval.PrimitiveKind
import xdcl.eval.PrimitiveValue
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedType
import xdcl.eval.renderTypeName
import xdcl.schema.ast.LiteralValue

internal class EvaluatorImpl : BodyEvaluator {

	private val errors = ArrayList<EvalError>()

	private fun typeMismatch(
		value: Value,
		expected: String,
	): EffectiveValue? {
		errors.add(
			EvalError(
				loc = value.loc,
				file = "config",
				message = "type mismatch: expected $expected, got ${valueKind(value)}",
				endLoc = value.endLoc,
			),
		)
		// Always null, so callers can report and bail out in one `return typeMismatch(...)`;
		// errors are collected rather than thrown.
		return null
	}

	private sealed interface BranchSelection {
		data class Matched(
			val branch: ResolvedRecord,
			val prefab: PrefabResolution.Found? = null,
		) : BranchSelection

		data object NotABlock : BranchSelection

		data object Failed : BranchSelection
	}

	// Converts a bare identifier used as a map key into the expected key type.
	private fun identifierKeyAdapter(
		value: IdentifierValue,
		expected: ResolvedType,
	): EffectiveValue? =
		when (expected) {
			is ResolvedPrimitive ->
				when (expected.kind) {
					PrimitiveKind.String -> EffectivePrimitive(PrimitiveValue.Str(value.name), expected, value.loc, value.endLoc)
					PrimitiveKind.Symbol -> {
						// Symbol keys are the likeliest slip, so this error suggests the
						// colon-prefixed spelling.
						errors.add(EvalError(value.loc, "config", "map key '${value.name}' is an identifier; this map expects Symbol keys (try ':${value.name}')", value.endLoc))
						null
					}

					else -> {
						errors.add(EvalError(value.loc, "config", "map key '${value.name}' is an identifier; this map expects ${expected.kind.name} keys", value.endLoc))
						null
					}
				}

			is ResolvedRefinement ->
				(identifierKeyAdapter(value, expected.base) as? EffectivePrimitive)?.let {
					applyRefinement(it, expected, value.loc, value.endLoc)
				}

			else -> typeMismatch(value, renderTypeName(expected))
		}

	private fun evaluatePrimitive(
		value: Value,
		expected: ResolvedPrimitive,
	): EffectiveValue? {
		val prim = toPrimitiveValueOrNull(value)
		// Both checks are needed: a value that converts to some primitive but of another kind (an
		// Int where Float is expected) is still a mismatch, with no implicit widening.
		if (prim != null && getPrimitiveKindOrNull(value) == expected.kind) {
			return EffectivePrimitive(prim, expected, value.loc, value.endLoc)
		}
		return typeMismatch(value, expected.kind.name)
	}

	private fun valueKind(v: Value): String =
		when (v) {
			is BoolValue, is IntValue, is FloatValue, is StringValue, is SymbolValue -> getPrimitiveKindOrNull(v)!!.name
			is ListValue -> "list"
			is MapValue -> "map"
			is AnonymousBlock, is NamedBlock -> "record"
			is IdentifierValue -> "identifier"
		}

	// Binds a literal default to `type` via `DefaultLiteral`. A failed bind is an
	// internal error (such defaults are rejected at registry-build time), so it throws
	// `IllegalStateException` instead of reporting an `EvalError`.
	private fun literalToEffectiveValue(
		lit: LiteralValue,
		type: ResolvedType,
	): EffectiveValue {
		val target =
			DefaultLiteral.bind(lit, type)
				?: throw IllegalStateException("default literal does not bind to ${renderTypeName(type)} (rejected at registry-build time)")
		// Defaults come from the schema, not the config, so there is no source position and -1
		// marks both ends.
		return EffectivePrimitive(lit.toPrimitiveValue(), target, -1, -1)
	}
}
