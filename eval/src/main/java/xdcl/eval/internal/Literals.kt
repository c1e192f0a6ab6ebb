package xdcl.eval.internal

import xdcl.data.ast.BoolValue
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.EffectivePrimitive
import xdcl.eval.PrimitiveKind
import xdcl.eval.PrimitiveValue
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral

/** The eval kind of a schema kind; the two are one enum, so this is the kind itself. */
internal val PrimitiveKind.resolved: PrimitiveKind
    get() = this

/** The kind of a scalar config literal; null for lists, maps, blocks and identifiers. */
internal val Value.primitiveKindOrNull: PrimitiveKind?
    get() = when (this) {
        is BoolValue -> PrimitiveKind.Bool
        is IntValue -> PrimitiveKind.Int
        is FloatValue -> PrimitiveKind.Float
        is StringValue -> PrimitiveKind.String
        is SymbolValue -> PrimitiveKind.Symbol
        else -> null
    }

/** The value of a scalar config literal; null for any other value. */
internal fun Value.toPrimitiveValueOrNull(): PrimitiveValue? = when (this) {
    is BoolValue -> PrimitiveValue.Bool(value)
    is IntValue -> PrimitiveValue.Int(value)
    is FloatValue -> PrimitiveValue.Float(value)
    is StringValue -> PrimitiveValue.Str(value)
    is SymbolValue -> PrimitiveValue.Sym(value)
    else -> null
}

/** The value of a schema literal. */
internal fun LiteralValue.toPrimitiveValue(): PrimitiveValue = when (this) {
    is BoolLiteral -> PrimitiveValue.Bool(value)
    is IntLiteral -> PrimitiveValue.Int(value)
    is FloatLiteral -> PrimitiveValue.Float(value)
    is StringLiteral -> PrimitiveValue.Str(value)
    is SymbolLiteral -> PrimitiveValue.Sym(value)
}

/** How a property's literal default binds to its declared type. */
internal object DefaultLiteral {
    /**
     * Whether the literal's kind fits [type]: the primitive's kind, a refinement's base kind, or
     * that of some union branch. Predicates are not checked here.
     */
    fun kindMatches(lit: LiteralValue, type: ResolvedType): Boolean = when (type) {
        is ResolvedPrimitive -> type.kind == lit.primitiveKind
        is ResolvedRefinement -> type.base.kind == lit.primitiveKind
        is ResolvedUnion -> type.branches.any { kindMatches(lit, it) }
        else -> false
    }

    /**
     * The type the literal's value takes under [type]: the primitive itself, a refinement whose
     * predicate it satisfies, or the first union branch that binds it; null when none does.
     */
    fun bind(lit: LiteralValue, type: ResolvedType): ResolvedType? = when (type) {
        is ResolvedPrimitive -> type.takeIf { it.kind == lit.primitiveKind }
        is ResolvedRefinement -> type.takeIf {
            it.base.kind == lit.primitiveKind && RefinementChecker.satisfies(effective(lit), it.predicate)
        }
        is ResolvedUnion -> type.branches.firstNotNullOfOrNull { bind(lit, it) }
        else -> null
    }

    /** The first refinement of [type] (itself or a union branch) whose base kind is the literal's. */
    fun firstKindCompatibleRefinement(lit: LiteralValue, type: ResolvedType): ResolvedRefinement? = when (type) {
        is ResolvedRefinement -> type.takeIf { it.base.kind == lit.primitiveKind }
        is ResolvedUnion -> type.branches.firstNotNullOfOrNull { firstKindCompatibleRefinement(lit, it) }
        else -> null
    }

    /** The literal as a value of its own primitive kind, at the literal's span. */
    fun effective(lit: LiteralValue): EffectivePrimitive =
        EffectivePrimitive(lit.toPrimitiveValue(), ResolvedPrimitive(lit.primitiveKind), lit.loc, lit.endLoc)
}
