package xdcl.examples

import java.io.File
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.eval.EffectiveViewRenderer
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.RegistryBuildResult
import xdcl.eval.SchemaRegistry
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * Builds a registry from the schema files, evaluates the config file (the last argument) against
 * it and prints the effective view, or each error as `doc:line:col: message`; warnings follow.
 * Documents are named by their file names.
 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        println("usage: EvalExample <schema.xdsl>... <config.xdcl>")
        return
    }
    val schemas = args.dropLast(1).map { File(it) }.map { NamedSchema(it.name, it.readText()) }
    val schemaMaps = schemas.associate { it.documentName to SourceMap(it.source) }
    val registry = when (val built = SchemaRegistry.build(schemas)) {
        is RegistryBuildResult.Built -> built.registry
        is RegistryBuildResult.Errors -> {
            for (e in built.errors) println(located(e.documentName, schemaMaps[e.documentName], e.loc, e.message))
            return
        }
    }
    val configFile = File(args.last())
    val configName = configFile.name
    val config = when (val parsed = Parser.parse(configName, configFile.readText())) {
        is ParseResult.Valid -> parsed
        is ParseResult.Invalid -> {
            for (e in parsed.errors) println(located(configName, parsed.sourceMap, e.loc, e.message))
            return
        }
    }
    // The evaluator names the config document "config"; its diagnostics are shown under the file name.
    val result = Evaluator.evaluate(registry, config.file, config.sourceMap)
    val definition = result.definition
    if (result.errors.isEmpty() && definition != null) print(EffectiveViewRenderer.render(definition).text)
    for (e in result.errors) println(located(configName, config.sourceMap, e.loc, e.message))
    for (w in result.warnings) println(located(configName, config.sourceMap, w.loc, "warning: " + w.message))
    for (w in registry.warnings()) println(located(w.documentName, schemaMaps[w.documentName], w.loc, "warning: " + w.message))
}

// A location the source map cannot resolve is shown as the bare document name.
private fun located(documentName: String, map: SourceMap?, loc: Int, message: String): String =
    if (map != null && loc >= 0) "${locationPrefix(documentName, map.resolve(loc))}: $message" else "$documentName: $message"
