/*
 * Tests the Java facades that Codegen.generate produces from schemas and plugin configurations.
 * Most tests generate from small inline schemas, check exact snippets of the generated source, and
 * then hand every file to the system Java compiler through compile. Other tests expect
 * CodegenException and check that its message starts with document:line:column: and the reason.
 * One test reads the warnings the generator returns. A dependency's facades are generated in a
 * separate call and compiled together with the files of the schemas that import it.
 */
package xdcl.gradleplugin

import java.nio.file.Files
import javax.tools.DiagnosticCollector
import javax.tools.JavaFileObject
import javax.tools.ToolProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import xdcl.classpath.PluginDescriptorDoc
import xdcl.eval.NamedSchema

class CodegenTest {
    /**
     * Loaded from the test resources; the non-null assertion fails the test at once if the
     * resource is missing.
     */
    private val bootstrap = NamedSchema(
        "bootstrap.xdsl", javaClass.getResource("/xdcl/gradleplugin/bootstrap.xdsl")!!.readText(),
    )

    /**
     * Imported by model, so that model's `origin?: Anchor` and `[String: Anchor]` resolve across
     * schemas.
     */
    private val shared = NamedSchema("shared.xdsl", """
        package com.acme.shared
        record Anchor { at: String }
    """.trimIndent())

    /**
     * Holds every declaration kind: a record carrying a trait, the trait, a template, an
     * extension, a union alias, an Int refinement, a symbol-set refinement and the transparent
     * alias Count.
     */
    private val model = NamedSchema("model.xdsl", """
        package com.acme.model
        import com.acme.shared

        /// A point on a [Shape]; its [x] is *never* @internal.
        record Point : Named {
          x: Int
          y?: Float
          tags: [String]
          origin?: Anchor
        }
        trait Named {
          /// The [display name][Point.x].
          name: String
        }
        /// The build.
        template Build {
          build {
            shape: Shape
            port: Port
            mode?: Mode
            anchors: [String: Anchor]
            main: Point
          }
        }
        extension Lint for Build { lint { strict: Bool } }
        type Shape = Point
          /// A bare count.
          | Int
          | [String]
        type Port = Int where value > 0
        type Mode = Symbol where value in [:big-endian, :little]
        type Count = Int
    """.trimIndent())

    @Test
    fun `facades of every declaration kind compile against the host API`() {
        // out holds only model's facades, so shared's Anchor.java is generated here and compiled
        // alongside them.
        val dependency = Codegen.generate(listOf(shared))
        val out = Codegen.generate(listOf(model), importedSchemas = listOf(shared))
        // Count is a transparent alias and gets no file, which leaves seven facades.
        val names = listOf("Point", "Named", "Build", "Lint", "Shape", "Port", "Mode")
        assertEquals(names.map { "com/acme/model/$it.java" }.toSet(), out.files.keys)
        assertEquals(7, out.facadeCount)
        val point = out.files.getValue("com/acme/model/Point.java")
        // Named comes from the record's trait list, and Shape because the union Shape permits its
        // branch Point.
        assertTrue("public final class Point implements Facade, Named, Shape {" in point, point)
        // Doc links gain explicit targets, with [x] pointing at the accessor #x(). The asterisks
        // come out escaped and the at sign as an HTML entity.
        assertTrue("/// A point on a [Shape][Shape]; its [x][#x()] is \\*never\\* &#64;internal." in point, point)
        // origin is optional, so its accessor is typed as a Provider.
        assertTrue("public Provider<Anchor> origin()" in point, point)
        val shape = out.files.getValue("com/acme/model/Shape.java")
        // Point is generated beside the union and is permitted directly. Int and [String] become
        // the nested wrappers IntValue and ListValue.
        assertTrue("public sealed interface Shape extends Facade permits Point, Shape.IntValue, Shape.ListValue {" in shape, shape)
        assertTrue("    /// A bare count." in shape, shape)
        // The symbol :big-endian becomes the enum constant bigEndian.
        assertTrue("    bigEndian,\n    little;" in out.files.getValue("com/acme/model/Mode.java"))
        assertTrue("public record Port(int value) implements Facade {" in out.files.getValue("com/acme/model/Port.java"))
        compile(dependency.files + out.files)
    }

    @Test
    fun `a wrapped payload spelled through a package named value is read outside the wrapper`() {
        // The package is named value, which is the same as the wrapper's record component name.
        val thing = NamedSchema("value.xdsl", "package value\nrecord Thing { n: Int }")
        // The union takes the simple name Thing, so the branch type is spelled `value.Thing`, which the
        // wrapper's component `value` would obscure inside the wrapper.
        val union = NamedSchema("a.xdsl", "package a\ntype Thing = value.Thing | String")
        val out = Codegen.generate(listOf(thing, union))
        val source = out.files.getValue("a/Thing.java")
        // Because the payload spelling is obscured, the wrapper calls a private extractor on the
        // union instead of reading the node itself.
        assertTrue("return new ThingValue(ThingValue\$extract(node\$, providers\$));" in source, source)
        assertTrue("private static value.Thing ThingValue\$extract(" in source, source)
        compile(out.files)
    }

    @Test
    fun `a branch through an alias of a refinement is wrapped under the name its doc link uses`() {
        // Port is a refinement, so the branch Alias keeps its own name rather than being flattened
        // to Int.
        val port = NamedSchema("s.xdsl", "package s\ntype Port = Int where value > 0")
        val union = NamedSchema("u.xdsl", "package u\nimport s\ntype Alias = Port\n/// One [U.Alias].\ntype U = Alias | String")
        val source = Codegen.generate(listOf(port, union)).files.getValue("u/U.java")
        // The wrapper is AliasValue, and the doc link U.Alias is rewritten to point at it.
        assertTrue("/// One [U.Alias][U.AliasValue]." in source && "record AliasValue(" in source, source)
    }

    @Test
    fun `properties named like Object's methods get accessors that compile`() {
        // wait, notify and toString clash with methods of java.lang.Object. The assertions show
        // that wait is generated as wait_.
        val out = Codegen.generate(listOf(NamedSchema("t.xdsl", "package t\n/// Waits [wait].\nrecord Retry { wait: Int  notify?: Bool  toString?: String }")))
        val source = out.files.getValue("t/Retry.java")
        assertTrue("/// Waits [wait][#wait_()]." in source && "public Provider<Integer> wait_()" in source, source)
        compile(out.files)
    }

    @Test
    fun `a plugin config yields a carrier that compiles`() {
        // The configuration has two reactions, two plugin ids, one default and one prefab.
        val config = """
            plugin {
              implementationClass :com.acme.LintPlugin
              reactions [:com.acme.OnSync, :com.acme.OnBuild]
              plugins ["com.acme.core", "com.acme.base"]
              defaults [Build { port 8 }]
              prefabs ["strict": Build { port 9 }]
            }
        """.trimIndent()
        // The arguments are the source schemas, the imported schemas, plugin configurations keyed
        // by document name, the known plugin ids and the descriptor documents of other plugins.
        val out = Codegen.generate(
            listOf(model), listOf(shared, bootstrap), mapOf("com.acme.lint.xdcl" to config),
            setOf("com.acme.base", "com.acme.core"),
            listOf(PluginDescriptorDoc("com.acme.base", "base.xdcl", "plugin { }")),
        )
        // The carrier's name is built from the plugin id com.acme.lint, in the package
        // xdcl.generated.plugins.
        val carrier = out.files.getValue("xdcl/generated/plugins/ComAcmeLintPlugin.java")
        assertTrue("defaults = \"defaults [Build { port 8 }]\"" in carrier, carrier)
        assertTrue("prefabs = \"prefabs [\\\"strict\\\": Build { port 9 }]\"" in carrier, carrier)
        // The ids appear in sorted order.
        assertTrue("dependsOn = {\"com.acme.base\", \"com.acme.core\"}" in carrier, carrier)
        // Each of the two reactions gets one BindReaction annotation.
        assertEquals(2, Regex("@org.gradle.api.xdcl.BindReaction").findAll(carrier).count())
        // Minimal classes for the reaction names, so that the carrier's references to them
        // compile.
        val reactions = listOf("OnSync", "OnBuild").associate {
            "com/acme/$it.java" to "package com.acme; public class $it {}"
        }
        compile(Codegen.generate(listOf(shared)).files + out.files + reactions)
    }

    /**
     * Wraps body in a plugin block under the document com.acme.lint.xdcl, expects a
     * CodegenException and returns its message.
     */
    private fun plugin(
        body: String, ids: Set<String> = emptySet(), schemas: List<NamedSchema> = listOf(model),
        docs: List<PluginDescriptorDoc> = emptyList(),
    ) = assertThrows<CodegenException> {
        Codegen.generate(schemas, listOf(shared, bootstrap), mapOf("com.acme.lint.xdcl" to "plugin {\n$body\n}"), ids, docs)
    }.message!!

    @Test
    fun `errors are located in their document`() {
        // A syntax error is reported at its position in the schema document.
        val syntax = assertThrows<CodegenException> { Codegen.generate(listOf(NamedSchema("bad.xdsl", "record {"))) }
        assertTrue(syntax.message!!.startsWith("bad.xdsl:1:8:"), syntax.message)
        val rootName = assertThrows<CodegenException> {
            // plugin is a root name owned by the bootstrap schema, so a template may not use it.
            Codegen.generate(listOf(NamedSchema("mine.xdsl", "template Mine {\n  plugin { x: Int }\n}")), listOf(bootstrap))
        }
        assertTrue(rootName.message!!.startsWith("mine.xdsl:2:3:root name 'plugin' is the Gradle bootstrap's"), rootName.message)
        // A plugin cannot list its own id as a dependency.
        val self = plugin("  plugins [\"com.acme.lint\"]")
        assertTrue(self.startsWith("com.acme.lint.xdcl:2:12:plugin 'com.acme.lint' cannot declare itself"), self)
        // An unknown id that is close to a known one gets a suggestion.
        val unknown = plugin("  plugins [\"com.acme.bsae\"]", setOf("com.acme.base"))
        assertTrue(unknown.startsWith("com.acme.lint.xdcl:2:12:plugin id 'com.acme.bsae' does not resolve"), unknown)
        assertTrue(unknown.endsWith("did you mean 'com.acme.base'?"), unknown)
        val implementation = plugin("  implementationClass :LintPlugin")
        assertTrue(implementation.startsWith("com.acme.lint.xdcl:2:23:'LintPlugin' is not a fully qualified"), implementation)
        val base = PluginDescriptorDoc("com.acme.base", "base.xdcl", "plugin {\n  prefabs [\"strict\": Build { port 9 }]\n}")
        // A prefab owned by another plugin, as declared in that plugin's descriptor document,
        // cannot be used here.
        val prefab = plugin("  prefabs [\"mine\": strict { }]", setOf("com.acme.base"), docs = listOf(base))
        assertTrue(prefab.startsWith("com.acme.lint.xdcl:2:20:prefab 'strict' belongs to plugin 'com.acme.base'"), prefab)
        // A record in the carrier's package with the carrier's name would be written to the
        // carrier's path, and the error points into clash.xdsl.
        val clash = NamedSchema("clash.xdsl", "package xdcl.generated.plugins\nrecord ComAcmeLintPlugin { }")
        val carrierPath = plugin("", schemas = listOf(model, clash))
        assertTrue(carrierPath.startsWith("clash.xdsl:2:8:the facade for 'ComAcmeLintPlugin' would be written"), carrierPath)
    }

    @Test
    fun `generator failures name the declaration's document`() {
        val e = assertThrows<CodegenException> {
            // :a-b and :aB map to the same constant name aB, so the error is located at the
            // predicate.
            Codegen.generate(listOf(NamedSchema("e.xdsl", "package p\ntype E = Symbol where value in [:a-b, :aB]")))
        }
        assertTrue(e.message!!.startsWith("e.xdsl:2:23:symbols ':a-b' and ':aB' both become"), e.message)
        val inPlace = assertThrows<CodegenException> {
            // A refinement written directly in a property has no Java type. The error names the
            // record's document and location.
            Codegen.generate(listOf(NamedSchema("r.xdsl", "package p\nrecord R { n: Int where value > 0 }")))
        }
        assertTrue(inPlace.message!!.startsWith("r.xdsl:2:12:a union or refinement written in place"), inPlace.message)
    }

    @Test
    fun `doc-reference and shared-root-name warnings come back located`() {
        // Both templates use the root name app, so each one gets a warning. [Nope] resolves to
        // nothing.
        val a = NamedSchema("a.xdsl", "package a\n/// See [Nope].\ntemplate A { app { x: Int } }")
        val b = NamedSchema("b.xdsl", "package b\ntemplate B { app { y: Int } }")
        val warnings = Codegen.generate(listOf(a, b)).warnings
        assertTrue(warnings.any { it.startsWith("a.xdsl:2:9:") && "Nope" in it }, warnings.toString())
        assertTrue(warnings.any { it.startsWith("a.xdsl:3:14:") } && warnings.any { it.startsWith("b.xdsl:2:14:") }, warnings.toString())
    }

    /** Compiles [files] with javax.tools against this test's class path: the stand-in and the Gradle API. */
    private fun compile(files: Map<String, String>) {
        // Each source is written under src/ at its relative path. The files are compiled into
        // classes/ against this JVM's class path, and on failure the diagnostics and all sources
        // are printed.
        val dir = Files.createTempDirectory("codegen")
        val sources = files.map { (path, text) ->
            dir.resolve("src/$path").also { Files.createDirectories(it.parent); Files.writeString(it, text) }.toFile()
        }
        val javac = ToolProvider.getSystemJavaCompiler()
        val diagnostics = DiagnosticCollector<JavaFileObject>()
        javac.getStandardFileManager(diagnostics, null, null).use { fm ->
            val options = listOf("-d", dir.resolve("classes").toString(), "-cp", System.getProperty("java.class.path"))
            val ok = javac.getTask(null, fm, diagnostics, options, null, fm.getJavaFileObjectsFromFiles(sources)).call()
            assertTrue(ok, diagnostics.diagnostics.joinToString("\n") + "\n" + files.values.joinToString("\n"))
        }
    }
}
