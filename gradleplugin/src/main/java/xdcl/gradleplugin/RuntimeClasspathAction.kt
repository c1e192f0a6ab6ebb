package xdcl.gradleplugin

import org.gradle.api.Action
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import xdcl.classpath.SchemaArtifacts

/**
 * Points the codegen task's classpath at [runtimeClasspath] as transformed by
 * [SchemaArtifacts.registerTransform], so the task reads the schemas, plugin descriptors and plugin
 * ids of the jars the project runs with, in classpath order.
 */
internal class RuntimeClasspathAction(
    private val runtimeClasspath: Configuration,
) : Action<XdclCodegenTask> {
    override fun execute(task: XdclCodegenTask) {
        // The view is lazy: the jars are resolved and transformed only when the task reads them.
        val view = runtimeClasspath.incoming.artifactView { view ->
            view.attributes { it.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, SchemaArtifacts.ARTIFACT_TYPE) }
        }
        task.getClasspath().from(view.files)
    }
}
