package xdcl.gradleplugin

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.javadoc.Javadoc
import xdcl.classpath.SchemaArtifacts

/**
 * Configures the project once the plugin is applied. Registers
 * the [SchemaArtifacts.registerTransform] artifact transform, wires the `runtimeClasspath`-scoped codegen task,
 * adds `compileOnly gradleApi()`, and configures the `main` source set and the `javadoc` task.
 */
internal class PluginApplyAction(
  private val target: Project,
  private val codegen: TaskProvider<XdclCodegenTask>,
) : Action<Plugin<*>> {

  override fun execute(plugin: Plugin<*>) {
    SchemaArtifacts.registerTransform(target.dependencies)

    // getByName throws when no `runtimeClasspath` configuration exists, so this needs a Java-style
    // plugin applied first.
    val runtimeClasspath = target.configurations.getByName("runtimeClasspath")
    // Configured lazily; the action runs only if the codegen task is realized.
    codegen.configure(RuntimeClasspathAction(runtimeClasspath))

    target.dependencies.add("compileOnly", target.dependencies.gradleApi())

    // getByType throws when the project has no SourceSetContainer extension.
    val sourceSets = target.extensions.getByType(SourceSetContainer::class.java)
    sourceSets.named("main", MainSourceSetAction(codegen, target))

    // Default the Javadoc encoding to UTF-8 when none is set.
    target.tasks.named("javadoc", Javadoc::class.java, JavadocEncodingAction)
  }
}
