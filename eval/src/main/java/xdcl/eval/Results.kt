package xdcl.eval

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.Value
import xdcl.eval.internal.EvaluatorImpl
import xdcl.schema.ast.SchemaFile
import xdcl.text.SourceMap

/** The outcome of evaluating a config: the definition (null when the body could not be evaluated) and its diagnostics. */
public data class EvaluationResult(
    val definition: EffectiveDefinition?,
    val errors: List<EvalError>,
    val warnings: List<EvalWarning> = emptyList(),
)

/** The outcome of building a registry from schemas. */
public sealed interface RegistryBuildResult {
    public data class Built(val registry: SchemaRegistry) : RegistryBuildResult

    /** The build stopped at [errors]; [schemaSourceMaps] locate them, by document name. */
    public data class Errors(val errors: List<EvalError>, val schemaSourceMaps: Map<String, SourceMap>) : RegistryBuildResult
}

/** A schema document's text under its document name. */
public data class NamedSchema(val documentName: String, val source: String)

/** A schema document already parsed, with the source map of its text. */
public data class ParsedNamedSchema(val documentName: String, val file: SchemaFile, val sourceMap: SourceMap)

/**
 * Evaluates single values and list/map descriptors against schema types, for callers that compose
 * defaults outside a config body.
 */
public interface BodyEvaluator {
    /** [value] evaluated against [expected], or null after reporting why it fails. */
    public fun evaluateStandalone(value: Value, expected: ResolvedType): EffectiveValue?

    /** The errors collected so far; the list is emptied. */
    public fun takeErrors(): List<EvalError>

    /** The list ops that [value] writes, or null after reporting why it cannot. */
    public fun extractListDescriptor(value: Value, expected: ResolvedList): ListDescriptor?

    /** The map ops that [value] writes, or null after reporting why it cannot. */
    public fun extractMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor?
}

/** Evaluates a defaults rule written as a value of the `default` type; null when it yields nothing. */
public fun interface DefaultsRuleResolver {
    public fun resolve(registry: SchemaRegistry, block: NamedBlock): EffectiveValue?
}

/** The entry point: evaluates a config file against a registry. */
public object Evaluator {
    /**
     * Evaluates [file] against [registry], under the [defaults] and prefabs supplied by plugins.
     * Diagnostics carry offsets into the config text that [sourceMap] maps, under the document
     * name `config`.
     */
    public fun evaluate(
        registry: SchemaRegistry,
        file: ConfigFile,
        sourceMap: SourceMap,
        defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
        ruleResolver: DefaultsRuleResolver? = null,
        prefabResolver: PrefabResolver = noPrefabs,
    ): EvaluationResult = EvaluatorImpl(registry, file, defaults, ruleResolver, prefabResolver).evaluate()
}
