package xdcl.gradleplugin

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import xdcl.classpath.PluginDescriptorDoc
import xdcl.classpath.SchemaArtifacts
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.eval.NamedSchema
import xdcl.gradleplugin.internal.PluginDescriptor
import java.io.File

/**
 * Generates Java from this build's schemas and plugin configs with [Codegen.generate]: facades and
 * carriers go to [getSourceOutputDirectory]; the schemas and configs themselves go to
 * [getResourceOutputDirectory] in the layout [SchemaArtifacts] reads, so builds depending on this
 * one's jar import them.
 */
public abstract class XdclCodegenTask : DefaultTask() {
    /**
     * The build's xdcl sources: schemas (`.xdsl`) anywhere below, named by their path relative to
     * it, and plugin configs (`<plugin-id>.xdcl`) at its root.
     */
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract fun getSourceDirectory(): DirectoryProperty

    /** The runtime classpath as [SchemaArtifacts] transformed it; its order decides between duplicates. */
    @Classpath
    public abstract fun getClasspath(): ConfigurableFileCollection

    /** Where the generated Java sources are written. */
    @OutputDirectory
    public abstract fun getSourceOutputDirectory(): DirectoryProperty

    /** Where the build's schemas, plugin descriptors and plugin-id descriptors are written. */
    @OutputDirectory
    public abstract fun getResourceOutputDirectory(): DirectoryProperty

    /** Reads the inputs, generates, and writes both outputs afresh; a [CodegenException] fails the task. */
    @TaskAction
    public fun generate() {
        val sourceDir = getSourceDirectory().get().asFile
        // Sorted, so the generated output does not depend on the file system's listing order.
        val schemas = sourceDir.walkTopDown().filter { it.isFile && it.extension == "xdsl" }
            .map { NamedSchema(it.relativeTo(sourceDir).invariantSeparatorsPath, it.readText()) }
            .sortedBy { it.documentName }.toList()
        val configs = sourceDir.listFiles { f -> f.isFile && f.extension == "xdcl" }.orEmpty()
            .sortedBy { it.name }.associateTo(LinkedHashMap()) { it.name to it.readText() }

        // The bootstrap declares the template every config is a body of.
        val imported = mutableListOf(NamedSchema(BOOTSTRAP_DOCUMENT, bootstrapSource()))
        val descriptors = mutableListOf<PluginDescriptorDoc>()
        val pluginIds = LinkedHashSet<String>()
        for (dir in getClasspath()) {
            val contents = SchemaArtifacts.read(dir)
            imported += contents.schemas
            descriptors += contents.descriptors
            pluginIds += contents.pluginIds
        }

        val output = try {
            Codegen.generate(schemas, imported, configs, pluginIds, descriptors)
        } catch (e: CodegenException) {
            throw GradleException(e.message ?: "xdcl codegen failed", e)
        }
        for (warning in output.warnings) logger.warn(warning)

        val sourceOut = fresh(getSourceOutputDirectory().get().asFile)
        for ((path, text) in output.files) write(File(sourceOut, path), text)
        val resourceOut = fresh(getResourceOutputDirectory().get().asFile)
        for (s in schemas) write(File(resourceOut, SchemaArtifacts.SCHEMAS_ENTRY + s.documentName), s.source)
        for ((name, text) in configs) {
            write(File(resourceOut, SchemaArtifacts.PLUGINS_ENTRY + name), text)
            // Gradle finds a plugin id by this descriptor. Codegen has rejected configs that fail to parse.
            val body = (Parser.parse(name, text) as? ParseResult.Valid)?.file?.bodies?.firstOrNull()
            val implementationClass = PluginDescriptor.implementationClassRef(body)?.value ?: continue
            write(
                File(resourceOut, SchemaArtifacts.GRADLE_PLUGINS_ENTRY + name.removeSuffix(".xdcl") + ".properties"),
                "implementation-class=$implementationClass\n",
            )
        }
    }

    private fun fresh(dir: File): File = dir.apply { deleteRecursively(); mkdirs() }

    private fun write(file: File, text: String) {
        file.parentFile.mkdirs()
        file.writeText(text)
    }

    private fun bootstrapSource(): String =
        XdclCodegenTask::class.java.getResource(BOOTSTRAP_RESOURCE)!!.readText()

    private companion object {
        /** The bootstrap schema, shipped next to this class. */
        const val BOOTSTRAP_RESOURCE = "bootstrap.xdsl"
        const val BOOTSTRAP_DOCUMENT = "xdcl/gradleplugin/bootstrap.xdsl"
    }
}
