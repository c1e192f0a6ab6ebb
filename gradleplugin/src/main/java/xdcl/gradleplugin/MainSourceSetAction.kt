package xdcl.gradleplugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile

/** For the `main` source set: add the codegen output directories and pass `-parameters` to Java compiles. */
internal class MainSourceSetAction(
  private val codegen: TaskProvider<XdclCodegenTask>,
  private val target: Project,
) : Action<SourceSet> {

  /**
   * Runs once for `main`; the compile task is configured through `named`, so it is only touched
   * when Gradle realizes it.
   */
  override fun execute(main: SourceSet) {
    // Register codegen output as Java source and resource roots with a dependency on the task
    main.java.srcDir(codegen.flatMap(XdclCodegenTask::getSourceOutputDirectory))
    // Resources come from the same task provider, so resource processing also waits for codegen.
    main.resources.srcDir(codegen.flatMap(XdclCodegenTask::getResourceOutputDirectory))

    // `-parameters` retains method-parameter names so reflection can introspect them.
    target.tasks.named(main.compileJavaTaskName, JavaCompile::class.java) { task: JavaCompile ->
      task.options.compilerArgs.add("-parameters")
    }
  }
}
