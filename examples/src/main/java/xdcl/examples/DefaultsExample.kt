package xdcl.examples

import java.io.File
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.ListValue
import xdcl.data.ast.StringValue
import xdcl.defaults.AuthorityOrder
import xdcl.defaults.ContributorId
import xdcl.defaults.DefaultsComposer
import xdcl.defaults.DefaultsContribution
import xdcl.defaults.Strata
import xdcl.defaults.StratumId
import xdcl.eval.EffectiveViewRenderer
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.Provenance
import xdcl.eval.RegistryBuildResult
import xdcl.eval.RenderedEffectiveView
import xdcl.eval.SchemaRegistry
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

// The one stratum plugin configs speak.
private val STRATUM = StratumId("plugin")

/**
 * The host's part of defaults. Composes the default rules and prefabs of the plugin configs (each
 * `<plugin-id>.xdcl`, a body of the bootstrap template `xdcl.gradle.bootstrap.plugin`) as a
 * consuming build would: one stratum, each plugin outranking the plugins it declares. Then it
 * evaluates the config (the last argument) under them and prints the effective view, each value
 * that did not come from the config marked with where it came from, or the errors as
 * `doc:line:col: message`.
 */
fun main(args: Array<String>) {
    val files = args.map { File(it) }
    val configs = files.filter { it.name.endsWith(".xdcl") }
    if (configs.isEmpty() || files.last() != configs.last()) {
        println("usage: DefaultsExample <schema.xdsl>... <plugin-id.xdcl>... <config.xdcl>")
        return
    }
    val schemas = files.filter { it.name.endsWith(".xdsl") }.map { NamedSchema(it.name, it.readText()) }
    val maps = schemas.associateTo(HashMap()) { it.documentName to SourceMap(it.source) }
    val registry = when (val built = SchemaRegistry.build(schemas)) {
        is RegistryBuildResult.Built -> built.registry
        is RegistryBuildResult.Errors -> return built.errors.forEach { println(located(it.documentName, maps, it.loc, it.message)) }
    }
    val host = registry.templateAtTopLevel("xdcl.gradle.bootstrap.plugin")
        ?: return println("no schema declares the bootstrap template xdcl.gradle.bootstrap.plugin")
    val contributions = ArrayList<DefaultsContribution>()
    val declared = LinkedHashMap<ContributorId, Set<ContributorId>>()
    for (plugin in configs.dropLast(1)) {
        val file = parse(plugin, maps) ?: return
        val id = ContributorId(plugin.name.removeSuffix(".xdcl"))
        contributions += DefaultsComposer.contributionsFor(plugin.name, file, registry, STRATUM, id, host)
        declared[id] = declaredPlugins(file)
    }
    val resolution = DefaultsComposer.resolve(contributions, Strata.single(STRATUM), AuthorityOrder.reachability(declared), registry)
    val config = configs.last()
    val file = parse(config, maps) ?: return
    val result = Evaluator.evaluate(
        registry, file, maps.getValue(config.name), resolution.environment, DefaultsComposer.ruleResolver, resolution.prefabs,
    )
    // The evaluator names the config document "config"; its diagnostics are shown under the file name.
    val errors = resolution.environment.errors + result.errors.map { it.copy(documentName = config.name) }
    val definition = result.definition
    if (errors.isEmpty() && definition != null) print(annotated(EffectiveViewRenderer.render(definition), maps))
    for (e in errors) println(located(e.documentName, maps, e.loc, e.message))
    for (w in result.warnings) println(located(config.name, maps, w.loc, "warning: " + w.message))
}

private fun parse(file: File, maps: MutableMap<String, SourceMap>): ConfigFile? =
    when (val parsed = Parser.parse(file.name, file.readText())) {
        is ParseResult.Valid -> parsed.file.also { maps[file.name] = parsed.sourceMap }
        is ParseResult.Invalid -> null.also {
            parsed.errors.forEach { println(located(file.name, mapOf(file.name to parsed.sourceMap), it.loc, it.message)) }
        }
    }

// The ids a plugin config lists in its `plugins` property.
private fun declaredPlugins(file: ConfigFile): Set<ContributorId> =
    (file.bodies.firstOrNull()?.properties?.firstOrNull { it.name.name == "plugins" }?.value as? ListValue)
        ?.elements.orEmpty().filterIsInstance<StringValue>().mapTo(LinkedHashSet()) { ContributorId(it.value) }

/** The view with a `// …` note at the end of the first line of each property the config did not set. */
private fun annotated(view: RenderedEffectiveView, maps: Map<String, SourceMap>): String {
    val text = StringBuilder(view.text)
    // Later spans first, so the offsets of earlier ones stay valid.
    for (span in view.spans.sortedByDescending { it.start }) {
        val note = when (val source = span.property.source) {
            is Provenance.UserDefault -> "default of '${source.documentName.removeSuffix(".xdcl")}' at " +
                located(source.documentName, maps, source.loc, "").removeSuffix(": ")
            is Provenance.Prefab -> "prefab '${source.prefab}' of '${source.documentName.removeSuffix(".xdcl")}' at " +
                located(source.documentName, maps, source.loc, "").removeSuffix(": ")
            Provenance.SchemaDefault -> "schema default"
            Provenance.Composed -> "composed from the defaults and the config"
            else -> continue
        }
        text.insert(text.indexOf("\n", span.start), "  // $note")
    }
    return text.toString()
}

// A location the source map cannot resolve is shown as the bare document name.
private fun located(documentName: String, maps: Map<String, SourceMap>, loc: Int, message: String): String {
    val map = maps[documentName]
    return if (map != null && loc >= 0) "${locationPrefix(documentName, map.resolve(loc))}: $message" else "$documentName: $message"
}
