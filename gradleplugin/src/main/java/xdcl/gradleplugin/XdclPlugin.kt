package xdcl.gradleplugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin

/**
 * The `xdcl.gradleplugin` plugin: registers the [XdclCodegenTask] named [TASK_NAME] and, once
 * Gradle's `java` plugin is applied, wires it into the build through [PluginApplyAction].
 */
public class XdclPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val codegen = project.tasks.register(TASK_NAME, XdclCodegenTask::class.java) { task ->
            task.description = "Generates Java facades from the xdcl schemas and carriers from the plugin configs."
            task.getSourceDirectory().convention(project.layout.projectDirectory.dir("src/main/xdcl"))
            task.getSourceOutputDirectory().convention(project.layout.buildDirectory.dir("generated/sources/xdcl/java/main"))
            task.getResourceOutputDirectory().convention(project.layout.buildDirectory.dir("generated/resources/xdcl/main"))
        }
        // Runs now if `java` (or a plugin applying it) is already applied, else when it is.
        project.plugins.withType(JavaPlugin::class.java, PluginApplyAction(project, codegen))
    }

    public companion object {
        /** The codegen task's name. */
        public const val TASK_NAME: String = "xdclCodegen"
    }
}
