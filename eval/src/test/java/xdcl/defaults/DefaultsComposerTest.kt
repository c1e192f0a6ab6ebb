/*
 * Tests how plugin documents' `defaults` and `prefabs` compose into an environment that a config
 * is then evaluated under. The `run` helper parses each plugin text and turns it into
 * contributions. It builds an authority graph from each plugin's `plugins` list, resolves
 * everything in one stratum, and passes the resulting environment, rule resolver and prefabs to
 * the evaluator. Tests then check the rendered effective view, the provenance of single properties
 * and the error codes. Every test shares one registry made of an app schema (a template, a trait,
 * two records and an extension) and the bootstrap schema whose `plugin` template carries the
 * rules.
 */
package xdcl.defaults

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectiveList
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveViewRenderer
import xdcl.eval.EvaluationResult
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.PrefabResolution
import xdcl.eval.PrimitiveValue
import xdcl.eval.Provenance
import xdcl.eval.RegistryBuildResult
import xdcl.eval.SchemaRegistry

class DefaultsComposerTest {
    /**
     * Both schemas must build: the cast to Built throws if the registry reports errors, so every
     * test fails while the class is constructed.
     */
    private val registry = (SchemaRegistry.build(listOf(NamedSchema("app.xdsl", APP), NamedSchema("bootstrap.xdsl", BOOTSTRAP)))
        as RegistryBuildResult.Built).registry
    /**
     * The bootstrap `plugin` template that plugin documents are written against; it is handed to
     * both contributionsFor and extractPrefabs.
     */
    private val host = registry.templateAtTopLevel("xdcl.gradle.bootstrap.plugin")!!

    private fun id(s: String) = ContributorId(s)

    /** Composes the plugins as a consuming build does and evaluates [config] under them. */
    private fun run(config: String, vararg plugins: Pair<String, String>): Pair<EvaluationResult, DefaultsResolution> {
        val contributions = ArrayList<DefaultsContribution>()
        // Maps each plugin id to the ids it declares in `plugins`; a LinkedHashMap keeps the
        // plugins in argument order.
        val graph = LinkedHashMap<ContributorId, Set<ContributorId>>()
        for ((id, text) in plugins) {
            // A plugin text that fails to parse throws here, so test texts must be valid.
            val file = (Parser.parse("$id.xdcl", text) as ParseResult.Valid).file
            contributions += DefaultsComposer.contributionsFor("$id.xdcl", file, registry, STRATUM, ContributorId(id), host)
            // Only the first body's `plugins` property is read; a missing property gives an empty
            // set, and an element that is not a string throws. For example, `plugins ["b"]` in
            // plugin "a" gives the edge a → {b}.
            graph[ContributorId(id)] = (file.bodies[0].properties.firstOrNull { it.name.name == "plugins" }?.value as? ListValue)
                ?.elements.orEmpty().mapTo(LinkedHashSet()) { ContributorId((it as StringValue).value) }
        }
        // With reachability, a plugin outranks every plugin it can reach through these edges, as
        // the last checks of the second test show.
        val resolution = DefaultsComposer.resolve(contributions, Strata.single(STRATUM), AuthorityOrder.reachability(graph), registry)
        val parsed = Parser.parse("config", config) as ParseResult.Valid
        // Composition errors stay in resolution.environment and are not merged into the evaluation
        // result, so tests check the two separately.
        val result = Evaluator.evaluate(registry, parsed.file, parsed.sourceMap, resolution.environment, DefaultsComposer.ruleResolver, resolution.prefabs)
        return result to resolution
    }

    /**
     * Throws if evaluation produced no definition, so only use it on configs whose head resolves.
     */
    private fun view(r: EvaluationResult): String = EffectiveViewRenderer.render(r.definition!!).text
    private fun codes(r: EvaluationResult): List<String?> = r.errors.map { it.code }

    @Test
    fun `a config gets the plugins' defaults (a trait head too), a set value wins and a default rule activates an extension`() {
        // The second rule is headed by the trait Lintable rather than by the template; it still
        // applies because app declares `: Lintable`.
        val (r, res) = run("app { name \"mine\" }", "a" to """plugin { defaults [ app { name "x"  level 3  lint { strict true } }, Lintable { owner "ops" } ] }""")
        // Composition and evaluation errors are both expected to be empty.
        assertEquals(emptyList<Any>(), res.environment.errors + r.errors)
        val props = r.definition!!.record.properties.associateBy { it.name }
        // The config's "mine" wins over the plugin's "x" and is marked as set by the config.
        assertEquals(Provenance.Config, props.getValue("name").source)
        assertEquals("a.xdcl", (props.getValue("level").source as Provenance.UserDefault).documentName)
        // level and owner come from the defaults. The lint block shows because the default rule
        // `lint { ... }` activated the extension, even though the config never writes it.
        assertEquals("app {\n  name \"mine\"\n  level 3\n  owner \"ops\"\n  lint {\n    strict true\n  }\n}\n", view(r))
    }

    @Test
    fun `a plugin outranks what it reaches, unrelated plugins conflict unless the config sets the value`() {
        val a = "a" to """plugin { plugins ["b"]  defaults [ app { level 3 } ] }"""
        val c = "c" to """plugin { defaults [ app { level 2 } ] }"""
        // a reaches b, so a's level 3 beats b's level 2 without a conflict.
        assertTrue("level 3" in view(run("app { }", a, "b" to """plugin { defaults [ app { level 2 } ] }""").first))
        // a and c do not reach each other, so their different levels conflict.
        val conflict = run("app { }", a, c).first
        assertEquals(listOf("C-DEFAULT-CONFLICT"), codes(conflict))
        // The single conflict error points at both documents, a first and then c.
        assertEquals(listOf("a.xdcl", "c.xdcl"), conflict.errors.single().related.map { it.documentName })
        assertTrue("'a' sets 3 and 'c' sets 2" in conflict.errors.single().message)
        // A value set in the config removes the conflict altogether.
        assertEquals(emptyList<String?>(), codes(run("app { level 7 }", a, c).first))

        // x and y reach each other, so they form a cycle.
        val order = AuthorityOrder.reachability(mapOf(id("a") to setOf(id("b")), id("b") to setOf(id("c")), id("x") to setOf(id("y")), id("y") to setOf(id("x"))))
        // Reachability is transitive: a reaches c through b.
        assertTrue(order.outranks(id("a"), id("c")))
        assertFalse(order.outranks(id("c"), id("a")))
        // With mutual reachability neither plugin outranks the other.
        assertFalse(order.outranks(id("x"), id("y")) || order.outranks(id("y"), id("x")))
    }

    @Test
    fun `list defaults fold by authority - append, reset floor, restrict lock, inversion and collision`() {
        // a declares b, so a's operation folds above b's and the config's folds above both.
        fun tags(config: String, a: String, b: String) =
            run(config, "a" to """plugin { plugins ["b"]  defaults [ app { tags $a } ] }""", "b" to """plugin { defaults [ app { tags $b } ] }""").first
        // The fold starts at the lowest authority: b appends "b", then a appends "a", then the
        // config appends "c".
        assertTrue("tags [\"b\", \"a\", \"c\"]" in view(tags("app { tags { append [\"c\"] } }", "{ append [\"a\"] }", "{ append [\"b\"] }")))
        // The floor discards what lies below it; the config still appends above it.
        assertTrue("tags [\"a\", \"c\"]" in view(tags("app { tags { append [\"c\"] } }", "{ reset [\"a\"] }", "{ append [\"b\"] }")))
        // The lock forbids the changes above it.
        assertTrue("tags [\"b\"]" in view(tags("app { tags { append [\"c\"] } }", "{ append [\"a\"] }", "{ restrict [\"b\"] }")))
        // A reset in the higher plugin over a restrict in the lower one is reported as an
        // inversion, not folded.
        assertEquals(listOf("C-COMPOSE-WINDOW-INVERSION"), codes(tags("app { }", "{ reset [\"a\"] }", "{ restrict [\"b\"] }")))
        // Two restricts with different values collide; the next line shows that equal restricts do
        // not.
        assertEquals(listOf("C-COMPOSE-RESTRICT-COLLISION"), codes(tags("app { }", "{ restrict [\"a\"] }", "{ restrict [\"b\"] }")))
        assertEquals(emptyList<String?>(), codes(tags("app { }", "{ restrict [\"b\"] }", "{ restrict [\"b\"] }")))
        // Unrelated plugins seeding different lists conflict; a config reset cuts the conflict.
        val seeds = arrayOf("a" to """plugin { defaults [ app { tags ["a"] } ] }""", "c" to """plugin { defaults [ app { tags ["c"] } ] }""")
        // Unlike appends, two unrelated seeds of different lists conflict.
        assertEquals(listOf("C-DEFAULT-CONFLICT"), codes(run("app { }", *seeds).first))
        assertTrue("tags [\"z\"]" in view(run("app { tags { reset [\"z\"] } }", *seeds).first))
    }

    @Test
    fun `unrelated plugins putting one map key differently poison that leaf unless the config puts it`() {
        // a and b put different values under "k"; only a puts "x".
        val a = "a" to """plugin { defaults [ app { env { put [k: "1", x: "x"] } } ] }"""
        val b = "b" to """plugin { defaults [ app { env { put [k: "2"] } } ] }"""
        val poisoned = run("app { }", a, b).first
        // Only the key both plugins put differently is poisoned, and the message names it as
        // `env["k"]`; "x" is untouched.
        assertEquals(listOf("C-DEFAULT-CONFLICT-LEAF"), codes(poisoned))
        assertTrue("'env[\"k\"]'" in poisoned.errors.single().message)
        val set = run("app { env { put [k: \"3\"] } }", a, b).first
        assertEquals(emptyList<String?>(), codes(set))
        // The config's put settles "k", and a's "x" survives beside it.
        assertTrue("env [\"k\": \"3\", \"x\": \"x\"]" in view(set))
    }

    @Test
    fun `a record in a composed map lacking a required leaf is reported where the config writes it, else at the block`() {
        // The plugin's "a" has a host, but its "z" has no host, and Node.host has no schema
        // default.
        val a = "a" to """plugin { defaults [ app { nodes { put ["a": { host "h" }, "z": { port 9 }] } } ] }"""
        // The config's "a" merges with the plugin's "a" and so gets a host; its "b" has none.
        val config = """app { nodes { put ["a": { port 5 }, "b": { port 6 }] } }"""
        val errors = run(config, a).first.errors
        // Exactly two records lack host, "b" and "z", and both report the same message.
        assertEquals(List(2) { "C-MISSING-PROPERTY" to "missing required property 'host' on 'Node'" }, errors.map { it.code to it.message })
        // "a" takes its host from the plugin; "b" is the config's own record, "z" only the plugin's.
        assertEquals(setOf(config.indexOf("{ port 6 }"), 0), errors.map { it.loc }.toSet())
    }

    @Test
    fun `a config invokes prefabs as its head, as a record value and as an activation, and a prefab may build on another`() {
        // small is headed by the template, big by the prefab small, fast by the record Server and
        // strict by the extension root lint.
        val a = "a" to """plugin { prefabs [
            small: app { name "s"  level 2  server { port 1 } },
            big: small { level 9  server { port 2 } },
            fast: Server { port 8080 },
            strict: lint { strict true } ] }"""
        // A prefab used as the config's head; the config's level 5 writes over the prefab's 2.
        val top = run("small { level 5 }", a).first
        assertEquals(emptyList<String?>(), codes(top))
        assertTrue("name \"s\"\n  level 5" in view(top))
        // fast is used as the value of the `server` record and strict as an activation of the lint
        // extension.
        val nested = run("app { server fast { host \"h\" }  strict { } }", a).first
        assertEquals(emptyList<String?>(), codes(nested))
        // host comes from the config, while port 8080 comes from fast and replaces Server's schema
        // default of 80.
        assertTrue("server {\n    host \"h\"\n    port 8080\n  }" in view(nested))
        assertTrue("lint {\n    strict true\n  }" in view(nested))
        // An unknown head gets a spelling suggestion drawn from the prefab names.
        assertTrue("did you mean 'small'?" in run("smal { }", a).first.errors.single().message)
        // A prefab headed by another prefab writes over that prefab's values.
        assertTrue("name \"s\"\n  level 9\n  server {\n    host \"localhost\"\n    port 2" in view(run("big { }", a).first))
    }

    @Test
    fun `a value a prefab takes from another plugin's prefab is located where that prefab writes it`() {
        // b's prefab small sets level and activates lint.
        val base = "b" to "plugin { prefabs [ small: app { level 2  lint { strict true } } ] }"
        // a declares b, so a's prefab big may build on b's small.
        val (r, res) = run("big { }", "a" to """plugin { plugins ["b"]  prefabs [ big: small { name "n" } ] }""", base)
        val props = r.definition!!.record.properties.associateBy { it.name }
        val level = props.getValue("level").source as Provenance.Prefab
        // level's provenance names b's document and the offset of the first "level" in b's text,
        // not the place in a where big uses small.
        assertEquals("b.xdcl" to base.second.indexOf("level"), level.documentName to level.loc)
        assertEquals("a.xdcl", (props.getValue("name").source as Provenance.Prefab).documentName)
        val prefab = res.prefabs.resolveTopLevel("big") as PrefabResolution.Found
        // The lint activation inside big is recorded as coming from b's document.
        assertEquals(listOf("b.xdcl"), prefab.environment.nodes().flatMap { (_, n) -> n.activationOrigins.map { it.documentName } })
    }

    @Test
    fun `a prefab of a plugin not declared directly is a visibility error naming its owner`() {
        // a declares only b, and b declares c; a's prefab mine uses deep, which only c defines.
        val docs = mapOf(
            "a" to """plugin { plugins ["b"]  prefabs [ mine: deep { level 4 }, own: app { } ] }""",
            "b" to """plugin { plugins ["c"] }""",
            "c" to """plugin { prefabs [ deep: app { name "d" } ] }""",
        ).mapValues { (id, text) -> DefaultsComposer.extractPrefabs("$id.xdcl", (Parser.parse("$id.xdcl", text) as ParseResult.Valid).file, registry, host) }
        // Maps each prefab name to the id of the plugin that defines it.
        val owners = docs.flatMap { (id, inputs) -> prefabNamesOf(inputs).map { it to id } }.toMap()
        // The names a may use are those of a itself and of its direct dependency b; c's deep is
        // left out.
        val allowed = (prefabNamesOf(docs.getValue("a")) + prefabNamesOf(docs.getValue("b"))).toSet()
        // There is exactly one violation, so `own: app { }`, headed by a template, raises none.
        val error = prefabVisibilityViolations("a.xdcl", docs.getValue("a"), allowed, owners, registry).single()
        assertTrue("prefab 'deep' belongs to plugin 'c'" in error.message)
        // The error sits at the single reference in a's first prefab input, the one where mine
        // names deep.
        assertEquals(docs.getValue("a")[0].references.single().loc, error.loc)
    }

    @Test
    fun `the rule resolver turns a rule into its entry for the structural evaluation`() {
        // The plugin document itself is evaluated as a config of the bootstrap template.
        val text = """plugin { defaults [ app { level 3 } ]  prefabs [ s: app { name "s" } ] }"""
        val parsed = Parser.parse("a.xdcl", text) as ParseResult.Valid
        // No environment or prefabs are passed, only the rule resolver.
        val result = Evaluator.evaluate(registry, parsed.file, parsed.sourceMap, ruleResolver = DefaultsComposer.ruleResolver)
        assertEquals(emptyList<Any>(), result.errors)
        val rules = result.definition!!.record.properties.first { it.name == "defaults" }.value as EffectiveList
        val entry = rules.elements.single() as EffectiveDefaultsEntry
        // The rule `app { level 3 }` becomes an entry that holds just level 3.
        assertEquals(listOf("level" to PrimitiveValue.Int(3)), entry.properties.map { it.name to (it.value as EffectivePrimitive).value })
    }

    @Test
    fun `a rule with an unknown head is reported at its document with a suggestion`() {
        // The rule head `ap` is misspelled.
        val text = """plugin { defaults [ ap { level 3 } ] }"""
        val (r, res) = run("app { }", "a" to text)
        val error = res.environment.errors.single()
        // The error is placed in the plugin's document at the offset of the bad head, not in the
        // config.
        assertEquals("a.xdcl" to text.indexOf("ap {"), error.documentName to error.loc)
        assertTrue("unknown rule head 'ap'" in error.message && "did you mean 'app'?" in error.message)
        // The bad rule contributes nothing, so level keeps the schema default of 1.
        assertTrue("level 1" in view(r))
        // The path goes from the plugin body to its first property, `defaults`, and then to the
        // list's first element, the `ap` block.
        val block = ((Parser.parse("a", text) as ParseResult.Valid).file.bodies[0].properties[0].value as ListValue).elements[0] as NamedBlock
        // The resolver returns null for a head it cannot resolve.
        assertEquals(null, DefaultsComposer.ruleResolver.resolve(registry, block))
    }

    private companion object {
        /**
         * The same stratum id is given to every contribution and to Strata.single.
         */
        val STRATUM = StratumId("plugin")
        /**
         * name and level have schema defaults, while tags, env, server and nodes are optional.
         * Node.host is required with no default, which the nodes test depends on, and Server.host
         * defaults to "localhost".
         */
        val APP = """
            package demo
            trait Lintable { owner?: String }
            template app : Lintable {
              app {
                name: String = "unnamed"
                level: Int = 1
                tags?: [String]
                env?: [String: String]
                server?: Server
                nodes?: [String: Node]
              }
            }
            record Server { host: String = "localhost"  port: Int = 80 }
            record Node { host: String  port: Int = 80 }
            extension Lint for Lintable { lint { strict: Bool = false } }
        """.trimIndent()
        /**
         * `defaults` is a list of `default` rules and `prefabs` maps names to `default` rules.
         */
        val BOOTSTRAP = """
            package xdcl.gradle.bootstrap
            template plugin {
              plugin {
                implementationClass?: Symbol
                reactions?: [Symbol]
                plugins?: [String]
                defaults?: [default]
                prefabs?: [String: default]
              }
            }
        """.trimIndent()
    }
}
