package xdcl.gradleplugin

import xdcl.schema.ast.SchemaFile
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * What [Codegen.generate] produced.
 *
 * @property files relative `/`-separated path → Java source, the facades and the plugin carriers.
 * @property facadeCount how many of [files] are facades generated from schemas.
 * @property warnings pre-formatted `doc:line:col:message` warnings.
 */
public class CodegenOutput(
    public val files: Map<String, String>,
    public val facadeCount: Int,
    public val warnings: List<String>,
)

/**
 * A schema, config, defaults-composition or plugin-relation error, located at [loc] in [documentName].
 * The message starts with the `doc:line:col` prefix when [sourceMap] is known.
 */
public class CodegenException(documentName: String, loc: Int, sourceMap: SourceMap?, message: String) :
    RuntimeException(
        (if (sourceMap != null) locationPrefix(documentName, sourceMap.resolve(loc)) else documentName) + ":" + message,
    )

/** One parsed schema document, held by identity: name-resolution scopes are keyed by the instance. */
internal class ParsedSchema(val documentName: String, val file: SchemaFile, val sourceMap: SourceMap)
