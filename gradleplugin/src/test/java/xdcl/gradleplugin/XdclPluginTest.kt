/*
 * Tests that applying the xdcl plugin wires the Java build and that its code generation task
 * writes the expected outputs. Each test builds throwaway Gradle projects under a JUnit temporary
 * directory with ProjectBuilder, and all projects in a test share one Gradle user home. The
 * codegen helper runs the task's actions by hand. The second test packs one project's resource
 * output into a jar and puts that jar on a second project's classpath, so the second project must
 * resolve the first one's schemas and plugin ids from it.
 */
package xdcl.gradleplugin

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.FileCollectionDependency
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class XdclPluginTest {
    /**
     * JUnit injects a fresh directory for each test, so projects and jars from one test never
     * reach another.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Keys are paths under src/main/xdcl. The test files expect the schema to yield the Point,
     * Radius and Shape classes, and expect the config to yield a plugin carrier with the id
     * acme.shapes.
     */
    private val shapes = mapOf(
        "acme/shapes.xdsl" to """
            package acme.shapes
            record Point { x: Int  y: Int = 0 }
            type Radius = Int where value > 0
            type Shape = Point | Radius
        """.trimIndent(),
        "acme.shapes.xdcl" to """
            plugin {
              implementationClass :acme.shapes.ShapesPlugin
              reactions [:acme.shapes.OnShape]
              defaults [ Point { y 1 } ]
              prefabs [ origin: Point { x 0 } ]
            }
        """.trimIndent(),
    )

    /** A project with [sources] under `src/main/xdcl` and [jars] on its runtime classpath. */
    private fun project(name: String, sources: Map<String, String>, vararg jars: File): Project {
        val projectDir = File(dir, name)
        for ((path, text) in sources) File(projectDir, "src/main/xdcl/$path").apply { parentFile.mkdirs() }.writeText(text)
        // The Gradle user home sits at dir/home for every project, so the two projects of the
        // dependant test share it.
        val project = ProjectBuilder.builder().withProjectDir(projectDir).withGradleUserHomeDir(File(dir, "home")).build()
        // Applied before `java`, so the wiring waits for it.
        project.pluginManager.apply("xdcl.gradleplugin")
        project.pluginManager.apply("java")
        // Each jar becomes a file dependency of implementation, which places it on the runtime
        // classpath that the codegen task reads.
        for (jar in jars) project.dependencies.add("implementation", project.files(jar))
        return project
    }

    /**
     * Runs the registered task's actions directly, in order, on the task itself, outside Gradle's
     * task graph. Calling it twice on one project runs the generation twice.
     */
    private fun codegen(project: Project): XdclCodegenTask =
        project.tasks.named(XdclPlugin.TASK_NAME, XdclCodegenTask::class.java).get().apply { actions.forEach { it.execute(this) } }

    /**
     * Writes every regular file under root into the zip, named by its path relative to root, and
     * returns the jar file itself.
     */
    private fun jarOf(root: File, jar: File): File = jar.apply {
        ZipOutputStream(outputStream()).use { zip ->
            root.walkTopDown().filter { it.isFile }.forEach {
                // invariantSeparatorsPath keeps entry names slash-separated on every OS, so
                // META-INF/xdcl/... entries resolve the same way everywhere.
                zip.putNextEntry(ZipEntry(it.relativeTo(root).invariantSeparatorsPath))
                zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
    }

    @Test
    fun `applying wires main, compileJava, javadoc and compileOnly, and the task writes both outputs`() {
        val project = project("shapes", shapes)
        val task = codegen(project)
        val sourceOut = task.getSourceOutputDirectory().get().asFile
        val resourceOut = task.getResourceOutputDirectory().get().asFile

        val main = project.extensions.getByType(SourceSetContainer::class.java).getByName("main")
        assertTrue(sourceOut in main.java.srcDirs)
        assertTrue(resourceOut in main.resources.srcDirs)
        assertTrue("-parameters" in project.tasks.named("compileJava", JavaCompile::class.java).get().options.compilerArgs)
        assertEquals("UTF-8", project.tasks.named("javadoc", Javadoc::class.java).get().options.encoding)
        // single() fails if compileOnly has no dependency or more than one.
        assertTrue(project.configurations.getByName("compileOnly").dependencies.single() is FileCollectionDependency)

        // The carrier class name follows from the plugin id: acme.shapes becomes
        // xdcl/generated/plugins/AcmeShapesPlugin.java.
        for (path in listOf("acme/shapes/Point.java", "acme/shapes/Shape.java", "acme/shapes/Radius.java", "xdcl/generated/plugins/AcmeShapesPlugin.java")) {
            assertTrue(File(sourceOut, path).isFile, path)
        }
        // The schema and config files are copied unchanged into META-INF, byte for byte as
        // written.
        assertEquals(shapes["acme/shapes.xdsl"], File(resourceOut, "META-INF/xdcl/schemas/acme/shapes.xdsl").readText())
        assertEquals(shapes["acme.shapes.xdcl"], File(resourceOut, "META-INF/xdcl/plugins/acme.shapes.xdcl").readText())
        assertEquals(
            "implementation-class=acme.shapes.ShapesPlugin\n",
            File(resourceOut, "META-INF/gradle-plugins/acme.shapes.properties").readText(),
        )
    }

    @Test
    fun `a dependant imports the jar's schemas and plugin ids, and an unknown id fails with a suggestion`() {
        // The jar holds only the resource output (the META-INF tree), so the gallery project sees
        // shapes only through the copied schemas, configs and properties.
        val shapesOut = codegen(project("shapes", shapes)).getResourceOutputDirectory().get().asFile
        val jar = jarOf(shapesOut, File(dir, "shapes.jar"))
        val config = File(dir, "gallery/src/main/xdcl/acme.gallery.xdcl")
        val gallery = project(
            "gallery",
            mapOf(
                "acme/gallery.xdsl" to "package acme.gallery\nimport acme.shapes\nrecord Frame { shape: Shape }",
                "acme.gallery.xdcl" to "plugin { plugins [\"acme.shapes\"] }",
            ),
            jar,
        )
        val frame = File(codegen(gallery).getSourceOutputDirectory().get().asFile, "acme/gallery/Frame.java")
        assertTrue("acme.shapes.Shape" in frame.readText(), frame.readText())

        // Rewrites the config in place with the misspelled id acme.shape and runs code generation
        // again on the same project.
        config.writeText("plugin { plugins [\"acme.shape\"] }")
        val e = assertThrows<GradleException> { codegen(gallery) }
        // The message must contain acme.shapes. The bad id acme.shape is not enough to pass this
        // check, because acme.shapes does not appear inside it, so the message must also name the
        // suggested id.
        assertTrue("does not resolve" in e.message!! && "acme.shapes" in e.message!!, e.message)
    }
}
