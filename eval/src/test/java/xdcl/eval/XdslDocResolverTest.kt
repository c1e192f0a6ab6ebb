/*
 * Tests how bracketed references in schema doc comments resolve to declarations, properties and
 * union branches. Three schemas are parsed; a imports b and c, and both b and c declare Dup. The
 * registry is built from the parsed files, and the resolver takes both the registry and the files.
 * The `resolve` helper wraps a name in brackets, finds its single reference site and resolves it
 * in a scope, which by default is file a with no documented declaration.
 */
package xdcl.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import xdcl.schema.ParseResult
import xdcl.schema.Parser
import xdcl.schema.ast.SchemaFile
import xdcl.text.findDocReferenceSites

class XdslDocResolverTest {
    /**
     * The doc comment on Server holds six references; Nope names nothing, and Dup is declared in
     * both imports.
     */
    private val main = """
        package a
        import b
        import c
        /// See [Server], its [port], [the host][Client.host], [Shape.Circle], [Nope] and [Dup].
        record Server {
          port: Int
        }
        record Client { host: String }
        record Circle { r: Float }
        type Shape = Circle | Int
        type Form = Shape
        type Port = Int where value > 0
        type Alias = Port
        type Mixed = Port | Circle
    """.trimIndent()

    /**
     * b imports c, and both declare a record Dup.
     */
    private val parsed = listOf("a.xdsl" to main, "b.xdsl" to "package b\nimport c\nrecord Dup {}", "c.xdsl" to "package c\nrecord Dup {}")
        .map { (name, source) -> (Parser.parse(name, source) as ParseResult.Valid).let { ParsedNamedSchema(name, it.file, it.sourceMap) } }
    private val registry = (SchemaRegistry.buildFromParsed(parsed) as RegistryBuildResult.Built).registry
    private val file: SchemaFile = parsed[0].file
    private val resolver = XdslDocResolver(registry, parsed.map { it.file })

    private fun q(name: String) = QName(name.split('.'))
    /**
     * A null documented declaration means a bare property name has no owner to resolve against.
     */
    private fun resolve(name: String, scope: DocScope = DocScope.of(file, null)) =
        resolver.resolve(findDocReferenceSites("[$name]").single(), scope)

    @Test
    fun `resolves the references of a doc comment and warns at the rest`() {
        val doc = file.decls[0].docs.single()
        // Server is the documented declaration here, so the bare [port] resolves to its property.
        val scope = DocScope.of(file, q("a.Server"))
        val int = ResolvedPrimitive(PrimitiveKind.Int)
        // The results follow the order of the references. A labelled link such as [the
        // host][Client.host] resolves through its target, and Shape.Circle resolves to the record
        // branch of the union.
        assertEquals(
            listOf(
                DocResolution.Resolved(DocTarget.Decl(q("a.Server"), DocDeclKind.Record)),
                DocResolution.Resolved(DocTarget.Property(q("a.Server"), DocDeclKind.Record, "port", int)),
                DocResolution.Resolved(
                    DocTarget.Property(q("a.Client"), DocDeclKind.Record, "host", ResolvedPrimitive(PrimitiveKind.String))
                ),
                DocResolution.Resolved(DocTarget.Branch(q("a.Shape"), registry.resolveRecord(q("a.Circle"))!!)),
                DocResolution.Unresolved,
                DocResolution.Ambiguous(listOf(q("b.Dup"), q("c.Dup")).map { DocTarget.Decl(it, DocDeclKind.Record) }),
            ),
            findDocReferenceSites(doc.text).map { resolver.resolve(it, scope) },
        )
        // Only unresolved and ambiguous references give warnings; loc..endLoc covers the bracketed
        // text in the schema source.
        val warnings = resolver.warningsFor("a.xdsl", file, parsed[0].sourceMap)
        assertEquals(
            listOf(
                "[Nope]" to DiagnosticCodes.W_DOC_UNRESOLVED_REFERENCE,
                "[Dup]" to DiagnosticCodes.W_DOC_AMBIGUOUS_REFERENCE,
            ),
            warnings.map { main.substring(it.loc, it.endLoc) to it.code },
        )
        assertEquals(setOf("a.xdsl"), warnings.map { it.documentName }.toSet())
    }

    @Test
    fun `names resolve as type references do`() {
        // The own package wins over an import; a qualified name is taken as written.
        assertEquals(DocResolution.Resolved(DocTarget.Decl(q("b.Dup"), DocDeclKind.Record)),
            resolve("Dup", DocScope(listOf("b"), listOf(listOf("c")), null)))
        assertEquals(DocResolution.Resolved(DocTarget.Decl(q("c.Dup"), DocDeclKind.Record)), resolve("c.Dup"))
        // A bare property name needs its owner to be the documented declaration.
        assertEquals(DocResolution.Unresolved, resolve("port"))
    }

    @Test
    fun `an alias generates a type only when written as a union or refinement`() {
        // Shape and Port are written as a union and a refinement; Form and Alias only rename them
        // and count as transparent aliases.
        assertEquals(
            listOf(DocDeclKind.Union, DocDeclKind.TransparentAlias, DocDeclKind.Refinement, DocDeclKind.TransparentAlias),
            listOf("Shape", "Form", "Port", "Alias").map {
                ((resolve(it) as DocResolution.Resolved).target as DocTarget.Decl).kind
            },
        )
        // A branch named through a transparent alias belongs to the union that is generated.
        assertEquals(
            DocResolution.Resolved(DocTarget.Branch(q("a.Shape"), ResolvedPrimitive(PrimitiveKind.Int))),
            resolve("Form.Int"),
        )
        // Named branches are labelled by their declarations' simple names, primitive ones not at all.
        val mixed = registry.typeAliases()[q("a.Mixed")] as ResolvedUnion
        // Mixed's branches are the refinement Port and the record Circle, each labelled by its
        // simple name.
        assertEquals(listOf("Port", "Circle"), mixed.branches.map { XdslDocResolver.branchName(it) })
        assertEquals(null, XdslDocResolver.branchName(ResolvedPrimitive(PrimitiveKind.Int)))
        // Mixed.Port resolves to the first branch, the refinement.
        assertEquals(DocResolution.Resolved(DocTarget.Branch(q("a.Mixed"), mixed.branches[0])), resolve("Mixed.Port"))
    }
}
