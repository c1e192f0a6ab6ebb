package scratch

import java.nio.file.Files
import javax.tools.ToolProvider
import org.junit.jupiter.api.Test
import xdcl.eval.NamedSchema
import xdcl.gradleplugin.Codegen

class ScratchTest {
    @Test
    fun scratch() {
        val a = NamedSchema("a.xdsl", """
            package a.b
            import c
            trait Keyed { id: String  class: Int }
            /// Template doc with [Keyed.id] and [U.Int] and [U.List] and [U.Far] and [Mode] and [V].
            template T : Keyed { t { package: U  opt?: U  v: V  m: [String: [Mode]]  w?: W  far: c.Far  list: L  x: X } }
            record P { n: Int }
            record Q { p: P }
            type Port = Int where value in 1..10
            type Mode = Symbol where in [:a, :b-c, :class]
            type V = Int | String
            type W = V | Bool
            type U = P | Q | Port | Mode | Int | [String] | [String: Int] | Far | Float where value > 0.5
            type L = [P]
            type X = L
        """.trimIndent())
        val c = NamedSchema("c.xdsl", "package c\nrecord Far { u: a.b.U }\nrecord P { z: Int }")
        val out = Codegen.generate(listOf(a, c))
        val dir = Files.createTempDirectory("scratch")
        val files = out.files.map { (p, t) -> dir.resolve(p).also { Files.createDirectories(it.parent); Files.writeString(it, t) }.toFile() }
        println(out.files.keys)
        println(out.files["a/b/U.java"]); println(out.files["a/b/T.java"]); println(out.files["a/b/P.java"])
        val javac = ToolProvider.getSystemJavaCompiler()
        val rc = javac.run(null, null, null, "-d", dir.resolve("out").toString(), "-cp", System.getProperty("java.class.path"), *files.map { it.path }.toTypedArray())
        check(rc == 0) { "javac failed" }
    }
}
