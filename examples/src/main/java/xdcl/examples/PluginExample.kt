package xdcl.examples

import org.gradle.testfixtures.ProjectBuilder
import xdcl.gradleplugin.XdclCodegenTask
import xdcl.gradleplugin.XdclPlugin
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * Stands in for `gradle build` (no Gradle command line here): builds the Gradle project in
 * `args[0]` with ProjectBuilder, applies `java` and the xdcl plugin, puts the jars named by the
 * other arguments on its runtime classpath (`implementation files(…)`), runs the codegen task's
 * actions, and prints the generated files; the task logs the warnings.
 */
public fun main(args: Array<String>) {
    val project = ProjectBuilder.builder()
        .withProjectDir(File(args[0]).absoluteFile)
        // Gradle's caches go to a scratch home rather than into the sample project.
        .withGradleUserHomeDir(Files.createTempDirectory("xdcl-gradle-home").toFile())
        .build()
    project.pluginManager.apply("java")
    project.pluginManager.apply("xdcl.gradleplugin")
    for (jar in args.drop(1)) project.dependencies.add("implementation", project.files(File(jar).absoluteFile))

    val task = project.tasks.named(XdclPlugin.TASK_NAME, XdclCodegenTask::class.java).get()
    try {
        task.actions.forEach { it.execute(task) }
    } catch (e: Exception) {
        // Whatever the task throws fails it; Gradle's threads would keep the JVM alive past `main`.
        System.err.println("${task.name} FAILED: ${e.message}")
        exitProcess(1)
    }
    for (out in listOf(task.getSourceOutputDirectory(), task.getResourceOutputDirectory())) {
        val root = out.get().asFile
        root.walkTopDown().filter { it.isFile }.sorted().forEach {
            println("== ${it.relativeTo(project.projectDir).invariantSeparatorsPath}")
            println(it.readText().trimEnd())
        }
    }
    // Gradle's services keep non-daemon threads alive; a build ends the process.
    exitProcess(0)
}
