/*
 * Tests schema registry building and config evaluation. Most tests evaluate against a shop schema
 * that contains a refinement alias, a record union, a trait-provided property and an extension.
 * The `registry` helper builds schemas that must succeed, while `registryError` builds one schema
 * that must fail and formats its first error. `evaluate` parses a config and evaluates it, and
 * `errors` turns each error offset into `line:col` through a SourceMap of the config text. Checks
 * cover property values and provenance, union branch routing, refinement predicates, list and map
 * folds, rendering, and did-you-mean suggestions.
 */
package xdcl.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.text.SourceMap

class EvaluatorTest {
    /**
     * Port limits Int to 1..65535, Storage is either Disk or Bucket, and port reaches Service
     * through the trait Served. Metrics extends everything that is Served.
     */
    private val shop = """
        package shop
        type Port = Int where value in 1..65535
        type Storage = Disk | Bucket
        record Disk { name: String  sizeGb: Int = 10 }
        record Bucket { name: String  region: Symbol = :eu }
        trait Served { port: Port = 8080 }
        template Service : Served {
          service { name: String  replicas: Int = 1  storage: Storage  tags: [String]  limits: [String: Int] }
        }
        extension Metrics for Served { metrics { path: String = "/metrics" } }
    """.trimIndent()

    private fun registry(vararg schemas: String): SchemaRegistry {
        // Schemas are named by position as s0.xdsl, s1.xdsl and so on; the cast throws if the
        // build fails.
        val built = SchemaRegistry.build(schemas.mapIndexed { i, s -> NamedSchema("s$i.xdsl", s) })
        return (built as RegistryBuildResult.Built).registry
    }

    /** The first registry error as `line:col: message`. */
    private fun registryError(schema: String): String {
        // The cast throws if the schema builds without errors.
        val errors = SchemaRegistry.build(listOf(NamedSchema("s.xdsl", schema))) as RegistryBuildResult.Errors
        val e = errors.errors.first()
        // Error locations are offsets into the schema text, turned into line and column here.
        val pos = SourceMap(schema).resolve(e.loc)
        return "${pos.line}:${pos.column}: ${e.message}"
    }

    private fun evaluate(config: String, vararg schemas: String = arrayOf(shop)): EvaluationResult {
        val parsed = Parser.parse("c.xdcl", config) as ParseResult.Valid
        return Evaluator.evaluate(registry(*schemas), parsed.file, parsed.sourceMap)
    }

    /** The errors as `line:col: message`, in the order reported. */
    private fun errors(config: String, vararg schemas: String = arrayOf(shop)): List<String> {
        // Offsets are resolved against the config text, so messages point into the config.
        val map = SourceMap(config)
        return evaluate(config, *schemas).errors.map { e -> map.resolve(e.loc).let { "${it.line}:${it.column}: ${e.message}" } }
    }

    /**
     * storage has a region key, so it can only be a Bucket. tags folds to ["web", "eu"] (seed,
     * append "eu", remove "beta"). limits folds to cpu 2 and disk 20 (seed, put disk, remove mem).
     * The empty metrics block activates the extension.
     */
    private val valid = """
        service {
          name "checkout"
          port 8443
          storage { name "orders" region :us }
          tags { seed ["web", "beta"] append ["eu"] remove ["beta"] }
          limits { seed ["cpu": 2, "mem": 4] put ["disk": 20] remove ["mem"] }
          metrics { }
        }
    """.trimIndent()

    @Test
    fun `registry build resolves templates, traits and extensions`() {
        val r = registry(shop)
        // The template is found through its root block name, not its qualified name.
        val template = r.templatesWithRootName("service").single()
        assertEquals("shop.Service", template.qname.toString())
        assertEquals(listOf("metrics"), r.extensionsFor(template).map { it.rootName })
        // The alias Port resolves to a refinement rather than to plain Int.
        assertEquals(ResolvedRefinement::class, r.typeAliases()[QName(listOf("shop", "Port"))]!!::class)
    }

    @Test
    fun `evaluate takes config values, schema defaults, extensions and folds`() {
        val result = evaluate(valid)
        assertEquals(emptyList<EvalError>(), result.errors)
        val props = result.definition!!.record.properties.associateBy { it.name }
        assertEquals(PrimitiveValue.Str("checkout"), (props.getValue("name").value as EffectivePrimitive).value)
        assertEquals(Provenance.Config, props.getValue("name").source)
        // replicas is not written in the config, so it takes the schema default of 1 and is marked
        // as such.
        assertEquals(PrimitiveValue.Int(1), (props.getValue("replicas").value as EffectivePrimitive).value)
        assertEquals(Provenance.SchemaDefault, props.getValue("replicas").source)
        // region exists only on Bucket, so the union routes by key to that branch.
        assertEquals("Bucket", (props.getValue("storage").value.type as ResolvedRecord).qname.last)
        val ext = result.definition!!.record.extensions.single()
        assertEquals("metrics", ext.rootName)
        // The extension's path takes its schema default because the block is empty.
        assertEquals(PrimitiveValue.Str("/metrics"), (ext.record.properties.single().value as EffectivePrimitive).value)
    }

    @Test
    fun `render writes the effective view as config text`() {
        // Here the template's own properties come first in declared order, then the trait's port,
        // then the extension block, whatever the order in the config.
        val view = EffectiveViewRenderer.render(evaluate(valid).definition!!)
        assertEquals(
            """
            service {
              name "checkout"
              replicas 1
              storage Bucket {
                name "orders"
                region :us
              }
              tags ["web", "eu"]
              limits ["cpu": 2, "disk": 20]
              port 8443
              metrics {
                path "/metrics"
              }
            }

            """.trimIndent(),
            view.text,
        )
        // Spans give each property's range in the rendered text; the one for port covers exactly
        // "port 8443".
        val port = view.spans.single { it.property.name == "port" }
        assertEquals("port 8443", view.text.substring(port.start, port.end))
    }

    @Test
    fun `registry reports its first error with its location`() {
        // Each case checks only the first error the build reports.
        assertEquals("3:1: duplicate declaration of 'a.A'; first declared at s.xdsl:2:1",
            registryError("package a\nrecord A { x: Int }\nrecord A { y: Int }"))
        assertEquals("3:21: unresolved reference 'Dsik'; did you mean 'Disk'?",
            registryError("package a\nrecord Disk { size: Int }\ntemplate T { t { d: Dsik } }"))
        assertEquals("2:1: type alias 'a.A' has a cycle: a.A → a.B → a.A",
            registryError("package a\ntype A = B\ntype B = A"))
        assertEquals("3:10: refinement base must be a primitive type (got 'R')",
            registryError("package a\nrecord R { x: Int }\ntype P = R where value > 0"))
        assertEquals("4:1: extension 'M' rootName 'm' conflicts with property 'm' on template 'T'",
            registryError("package a\ntrait S { p: Int }\ntemplate T : S { t { m: Int } }\nextension M for S { m { q: Int } }"))
        assertEquals("2:31: refinement pattern '(a+)+' is rejected as potentially catastrophic-backtracking (ReDoS): " +
            "the group '(a+)' repeats an unbounded quantifier without bound",
            registryError("package a\ntype P = String where matches \"(a+)+\""))
    }

    @Test
    fun `faulty configs report each error at its place`() {
        // The config holds six faults: a misspelled name, a string for an Int, a storage record
        // without a telling key, two value-setting ops, a port out of range and an empty map
        // literal.
        val config = """
            service {
              nmae "checkout"
              replicas "two"
              port 70000
              storage { name "orders" }
              tags { seed ["a"] reset ["b"] }
              limits [:]
            }
        """.trimIndent()
        // The errors come in reported order, which is not source order: the missing property at
        // 1:1 comes first and the unknown property last.
        assertEquals(
            listOf(
                "1:1: missing required property 'name' on 'service'",
                "3:12: type mismatch: expected Int, got String",
                "5:11: ambiguous record value matches branches [Disk, Bucket]; clarify with 'BranchName { ... }'",
                "6:21: 'seed' / 'reset' / 'restrict' all set the value — choose one; 'seed' already does",
                "4:8: value 70000 violates refinement 'Port' (in 1..65535)",
                "2:3: unknown property 'nmae'; did you mean 'name'?",
            ),
            errors(config),
        )
    }

    @Test
    fun `union values route to a branch by name, by kind or by their keys`() {
        // A and B share the optional key `shared`, so only `a` or `b` can tell them apart.
        val schema = """
            package u
            type Level = Int where value > 0
            type V = A | B | Level | String
            record A { a: Int  shared?: Int }
            record B { b: Int  shared?: Int }
            template T { t { v: [V] } }
        """.trimIndent()
        // The elements route in order: by branch name (B), by key a, by key b (shared is ignored),
        // then 4 to Level and "s" to String.
        val result = evaluate("t { v [B { b 1 }, { a 1 }, { b 2 shared 3 }, 4, \"s\"] }", schema)
        assertEquals(emptyList<EvalError>(), result.errors)
        val values = (result.definition!!.record.properties.single().value as EffectiveList).elements
        assertEquals(listOf("B", "A", "B", "Level", "String"), values.map { renderTypeName(it.type) })
        // 0 fails Level's `> 0`, and no other branch takes an Int, so the value matches none.
        assertEquals(listOf("1:8: value of type Int does not match union [A, B, Level, String]"), errors("t { v [0] }", schema))
        // Unnamed refinements of different bases are distinct branches.
        val inline = "package i\ntype V = Int where value > 0 | String where length in 1..3\ntemplate T { t { v: [V] } }"
        // 1 goes to the Int refinement, and "ab" (length 2) goes to the String one.
        assertEquals(emptyList<String>(), errors("t { v [1, \"ab\"] }", inline))
    }

    @Test
    fun `refinement predicates accept and reject values`() {
        val schema = """
            package r
            template T { t {
              pos: Int where value > 0
              range: Float where in 0.5..1.5
              tier: Symbol where in [:basic, :gold]
              code: String where matches "[A-Z]{3}"
              nick: String where length in 2..4
            } }
        """.trimIndent()
        // Each value is inside its bound; range shows that 1.5 is an inclusive upper bound.
        assertEquals(emptyList<String>(), errors("t { pos 1 range 1.5 tier :gold code \"ABC\" nick \"bob\" }", schema))
        // Each error's column points at the offending value, and a wrong symbol gets the nearest
        // allowed one as a suggestion.
        assertEquals(
            listOf(
                "1:9: value 0 violates refinement (> 0)",
                "1:17: value 1.6 violates refinement (in 0.5..1.5)",
                "1:26: value :glod violates refinement (in [:basic, :gold]); did you mean ':gold'?",
                "1:37: value \"AB\" violates refinement (matches \"[A-Z]{3}\")",
                "1:47: value \"b\" violates refinement (length in 2..4)",
            ),
            errors("t { pos 0 range 1.6 tier :glod code \"AB\" nick \"b\" }", schema),
        )
    }

    @Test
    fun `unknown names get did-you-mean suggestions`() {
        // The misspellings are made from the valid config, so the other properties stay
        // error-free.
        val errs = errors(valid.replace("tags { seed", "tags { sed").replace("metrics { }", "metrcs { }"))
        assertTrue(errs.any { it.contains("unknown op 'sed'") && it.endsWith("did you mean 'seed'?") }, errs.toString())
        assertTrue(errs.any { it.contains("unknown property 'metrcs'; did you mean 'metrics'?") }, errs.toString())
    }
}
