package xdcl.classpath

import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.transform.InputArtifact
import org.gradle.api.artifacts.transform.TransformAction
import org.gradle.api.artifacts.transform.TransformOutputs
import org.gradle.api.artifacts.transform.TransformParameters
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import xdcl.eval.NamedSchema
import java.io.File
import java.util.zip.ZipFile

/**
 * The xdcl material a jar carries and the artifact transform that extracts it for the codegen task.
 *
 * A jar carries its schemas under [SCHEMAS_ENTRY], its plugin descriptors as
 * [PLUGINS_ENTRY]`<plugin-id>.xdcl`, and the Gradle plugin ids it provides as
 * [GRADLE_PLUGINS_ENTRY]`<plugin-id>.properties` — the layout the codegen task writes its
 * resource output in, so a jar built from that output is read back here.
 */
public object SchemaArtifacts {
    /** The artifact type a runtime-classpath jar is transformed into. */
    public const val ARTIFACT_TYPE: String = "xdcl-artifacts"

    /** The jar folder of schema files; what lies below it is the schema's path. */
    public const val SCHEMAS_ENTRY: String = "META-INF/xdcl/schemas/"

    /** The jar folder of plugin descriptors. */
    public const val PLUGINS_ENTRY: String = "META-INF/xdcl/plugins/"

    /** The jar folder of Gradle's own plugin-id descriptors. */
    public const val GRADLE_PLUGINS_ENTRY: String = "META-INF/gradle-plugins/"

    // The transformed directory: schemas/ and plugins/ mirror the jar folders, plugin-ids.txt
    // lists the ids one a line. The directory is named after the jar.
    private const val SCHEMAS_DIR = "schemas"
    private const val PLUGINS_DIR = "plugins"
    private const val PLUGIN_IDS_FILE = "plugin-ids.txt"

    /** Registers the transform from Gradle's `jar` artifact type to [ARTIFACT_TYPE]. */
    public fun registerTransform(dependencies: DependencyHandler) {
        dependencies.registerTransform(Extract::class.java) { spec ->
            spec.from.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, ArtifactTypeDefinition.JAR_TYPE)
            spec.to.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, ARTIFACT_TYPE)
        }
    }

    /** What one transformed jar provides, each list in the jar's entry-name order. */
    public class Contents(
        /** Schemas named `<jar file name>!/<entry path>`, unique across jars. */
        public val schemas: List<NamedSchema>,
        /** Plugin descriptors named likewise. */
        public val descriptors: List<PluginDescriptorDoc>,
        /** The Gradle plugin ids the jar provides. */
        public val pluginIds: List<String>,
    )

    /** Reads a directory the transform produced. */
    public fun read(dir: File): Contents {
        val jar = dir.name
        val schemaRoot = File(dir, SCHEMAS_DIR)
        val schemas = schemaRoot.walkTopDown().filter { it.isFile }
            .map { it.relativeTo(schemaRoot).invariantSeparatorsPath }.sorted()
            .map { NamedSchema("$jar!/$SCHEMAS_ENTRY$it", File(schemaRoot, it).readText()) }
            .toList()
        val descriptors = File(dir, PLUGINS_DIR).listFiles().orEmpty().sortedBy { it.name }.map {
            PluginDescriptorDoc(it.name.removeSuffix(".xdcl"), "$jar!/$PLUGINS_ENTRY${it.name}", it.readText())
        }
        return Contents(schemas, descriptors, File(dir, PLUGIN_IDS_FILE).readLines())
    }

    /**
     * Copies a jar's schemas and plugin descriptors out and lists its plugin ids; a jar carrying
     * none of them yields no output, so only xdcl-bearing jars reach the task.
     */
    public abstract class Extract : TransformAction<TransformParameters.None> {
        /** The jar; its name becomes part of the imported document names. */
        @InputArtifact
        @PathSensitive(PathSensitivity.NAME_ONLY)
        public abstract fun getInputArtifact(): Provider<FileSystemLocation>

        override fun transform(outputs: TransformOutputs) {
            val jarFile = getInputArtifact().get().asFile
            ZipFile(jarFile).use { zip ->
                val entries = zip.entries().asSequence().filter { !it.isDirectory }.sortedBy { it.name }.toList()
                val copies = entries.mapNotNull { e ->
                    val name = e.name
                    when {
                        name.startsWith(SCHEMAS_ENTRY) && name.endsWith(".xdsl") ->
                            "$SCHEMAS_DIR/${name.removePrefix(SCHEMAS_ENTRY)}" to e
                        name.startsWith(PLUGINS_ENTRY) && name.endsWith(".xdcl") && '/' !in name.removePrefix(PLUGINS_ENTRY) ->
                            "$PLUGINS_DIR/${name.removePrefix(PLUGINS_ENTRY)}" to e
                        else -> null
                    }
                }
                val ids = entries.map { it.name }.filter {
                    it.startsWith(GRADLE_PLUGINS_ENTRY) && it.endsWith(".properties") && '/' !in it.removePrefix(GRADLE_PLUGINS_ENTRY)
                }.map { it.removePrefix(GRADLE_PLUGINS_ENTRY).removeSuffix(".properties") }
                if (copies.isEmpty() && ids.isEmpty()) return
                val out = outputs.dir(jarFile.name).apply { mkdirs() }
                for ((path, e) in copies) {
                    val target = File(out, path)
                    target.parentFile.mkdirs()
                    zip.getInputStream(e).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
                File(out, PLUGIN_IDS_FILE).writeText(ids.joinToString("") { "$it\n" })
            }
        }
    }
}
