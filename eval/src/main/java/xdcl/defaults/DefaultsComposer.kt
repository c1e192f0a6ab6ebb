package xdcl.defaults

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.ActivationOrigin
import xdcl.eval.ActivationPath
import xdcl.eval.CompositionOrigin
import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.LeafPoison
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.MapValueContribution
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonPathStep
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.Provenance
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry
import xdcl.eval.ScopeKey
import xdcl.eval.SeedOp
import xdcl.eval.Step
import xdcl.eval.UnionCell
import xdcl.eval.buildListValue
import xdcl.eval.buildMapValue
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.valueKey

/**
 * One default rule (or, with [prefab] set, one prefab) a [contributor] writes at [stratum] in
 * [documentName]. [loc]..[endLoc] locate the rule, or the prefab's name.
 */
public class DefaultsContribution internal constructor(
    internal val contributor: ContributorId,
    internal val stratum: StratumId,
    internal val documentName: String,
    internal val rule: NamedBlock,
    internal val prefab: String?,
    internal val loc: Int,
    internal val endLoc: Int,
)

/** The composed defaults and the prefabs a config may invoke under them. */
public class DefaultsResolution(public val environment: DefaultsEnvironment, public val prefabs: PrefabResolver)

/** Composes the default rules and prefabs of several contributors into a [DefaultsEnvironment]. */
public object DefaultsComposer {
    /**
     * The default rules and prefabs [file] writes, as contributions of [contributor] at [stratum].
     * They are found through [host] (the template whose body holds them; null: the body's own head).
     */
    public fun contributionsFor(
        documentName: String,
        file: ConfigFile,
        registry: SchemaRegistry,
        stratum: StratumId,
        contributor: ContributorId,
        host: ResolvedTemplate?,
    ): List<DefaultsContribution> {
        val body = file.bodies.firstOrNull() ?: return emptyList()
        // A value that is no rule block is the structural evaluation's to report.
        val rules = (registry.defaultRuleProperty(body, host)?.value as? ListValue)?.elements.orEmpty()
            .filterIsInstance<NamedBlock>()
            .map { DefaultsContribution(contributor, stratum, documentName, it, null, it.loc, it.endLoc) }
        val prefabs = prefabEntries(body, registry, host)
            .map { (name, key, block) -> DefaultsContribution(contributor, stratum, documentName, block, name, key.loc, key.endLoc) }
        return rules + prefabs
    }

    /** The prefabs [file] defines, each with the prefab names its head references. */
    public fun extractPrefabs(documentName: String, file: ConfigFile, registry: SchemaRegistry, host: ResolvedTemplate?): List<PrefabInput> {
        val body = file.bodies.firstOrNull() ?: return emptyList()
        return prefabEntries(body, registry, host).map { (name, _, block) ->
            PrefabInput(name, block.head.filterNot { it.isQualified }.map { PrefabReference(it.text, it.loc, it.endLoc) })
        }
    }

    /**
     * Turns a rule `Head { … }` the evaluator meets into its [EffectiveDefaultsEntry]; null when the
     * head names no scope. Its errors are the composer's to report, at the rule's document.
     */
    public val ruleResolver: DefaultsRuleResolver = DefaultsRuleResolver { registry, block ->
        val reader = RuleReader(registry)
        reader.head(block.head, block.loc, block.endLoc)?.let {
            EffectiveDefaultsEntry(
                it.key, it.scopes.singleOrNull(), block.head,
                reader.body(block, it).mapNotNull(::entryProperty), block.loc, block.endLoc,
            )
        }
    }

    /**
     * Composes [contributions] into one environment: a higher stratum outranks a lower one, and in
     * one stratum a contributor outranks those [authority] lets it reach. Of a scalar, the value of
     * the contributors no other outranks is kept; when they disagree the cell is poisoned. List and
     * map steps fold in authority order. Rule errors are reported at the rule's document.
     */
    public fun resolve(
        contributions: List<DefaultsContribution>,
        strata: Strata,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): DefaultsResolution = Composition(contributions, strata, authority, registry).run()

    private fun entryProperty(f: Fact): EffectiveProperty? {
        val (type, value) = when (f) {
            is ValueFact -> f.value.type to f.value
            is UnionFact -> f.branch to (f.scalar ?: nestedRecord(f.branch as ResolvedRecord, f.nested, f.loc, f.endLoc))
            is RecordFact -> f.record to nestedRecord(f.record, f.nested, f.loc, f.endLoc)
            is ListFact -> f.type to buildListValue(listOf(f.descriptor), listOf(CompositionOrigin.Config), f.type, f.loc, f.endLoc)!!
            is MapFact -> f.type to buildMapValue(listOf(f.descriptor), listOf(CompositionOrigin.Config), emptyList(), emptyList(), f.type, f.loc, f.endLoc)!!
            is ActivationFact -> return null
        }
        return EffectiveProperty(f.name, type, value, Provenance.Config, f.loc, f.endLoc)
    }

    private fun nestedRecord(type: ResolvedRecord, facts: List<Fact>, loc: Int, endLoc: Int): EffectiveRecord =
        EffectiveRecord(facts.mapNotNull(::entryProperty), emptyList(), type, -1, -1, loc, endLoc)
}

/** The prefab entries of a body: name, key and rule block. */
private fun prefabEntries(body: NamedBlock, registry: SchemaRegistry, host: ResolvedTemplate?): List<Triple<String, Value, NamedBlock>> =
    (registry.prefabRuleProperty(body, host)?.value as? MapValue)?.entries.orEmpty().mapNotNull { e ->
        val name = when (val k = e.key) {
            is IdentifierValue -> k.name
            is StringValue -> k.value
            is SymbolValue -> k.value
            else -> null
        }
        val block = e.value as? NamedBlock
        if (name == null || block == null) null else Triple(name, e.key, block)
    }

/**
 * One rule read, written in [documentName]: the scope it targets and the facts it sets, oldest
 * first. [documents] names the document of each fact taken from a prefab the head names.
 */
private class ReadRule(val head: RuleHead, val facts: List<Fact>, val documentName: String, val documents: Map<Fact, String> = emptyMap()) {
    /** The document [f] is written in. */
    fun documentOf(f: Fact): String = documents[f] ?: documentName
}

/** A contribution's place in the authority order. */
private class Meta(val c: DefaultsContribution, val rank: Int, val seq: Int)

/** One fact at a path, with who wrote it and where; [sub] orders the facts of one rule, later ones higher. */
private class Placement(val path: ActivationPath, val fact: Fact, val meta: Meta, val sub: Int, val key: ScopeKey, val documentName: String)

/** One run of [DefaultsComposer.resolve]. */
private class Composition(
    val contributions: List<DefaultsContribution>,
    val strata: Strata,
    val authority: AuthorityOrder,
    val registry: SchemaRegistry,
) {
    val reader = RuleReader(registry)
    val errors = ArrayList<EvalError>()
    val metas = contributions.mapIndexed { i, c -> Meta(c, strata.rank(c.stratum), i) }
    val prefabDefs: Map<String, List<Meta>> = metas.filter { it.c.prefab != null }.groupBy { it.c.prefab!! }
    val reads = HashMap<Meta, ReadRule?>()

    fun outranks(a: Meta, b: Meta): Boolean =
        a.rank > b.rank || a.rank == b.rank && (authority.outranks(a.c.contributor, b.c.contributor) ||
            a.c.contributor == b.c.contributor && a.seq > b.seq)

    fun outranks(a: Placement, b: Placement): Boolean =
        outranks(a.meta, b.meta) || a.meta === b.meta && a.sub > b.sub

    /** The definitions of [metas] no other one outranks. */
    fun topMetas(metas: List<Meta>): List<Meta> = metas.filter { m -> metas.none { it !== m && outranks(it, m) } }

    fun run(): DefaultsResolution {
        val placements = ArrayList<Placement>()
        val activations = LinkedHashMap<ActivationPath, MutableList<ActivationOrigin>>()
        for (m in metas) {
            if (m.c.prefab != null) continue
            val rule = read(m, emptySet()) ?: continue
            for (scope in rule.head.scopes) place(rule.facts, ActivationPath.of(scope), m, rule.head.key, placements, activations, rule::documentOf)
        }
        val prefabs = LinkedHashMap<String, PrefabResolution>()
        for ((name, defs) in prefabDefs) prefabs[name] = prefabLayer(name, defs) ?: continue
        val environment = DefaultsEnvironment.ofPaths(cells(placements), errors.toList(), emptyList(), activations)
        return DefaultsResolution(environment, ComposedPrefabs(environment, prefabs))
    }

    /**
     * A prefab's layer (as a [PrefabResolution.Found] over an empty environment, to be layered at
     * each invocation), its poisoning, or null after reporting why it resolves to nothing.
     */
    private fun prefabLayer(name: String, defs: List<Meta>): PrefabResolution? {
        val tops = topMetas(defs)
        if (tops.map { it.c.contributor }.distinct().size > 1) {
            return PrefabResolution.Poisoned(
                tops.map { PoisonContributor("'${it.c.contributor}'", null, it.c.documentName, it.loc(), it.endLoc()) },
                "contributors that outrank none of each other define it",
            )
        }
        val m = tops.maxBy { it.seq }
        val rule = read(m, setOf(name)) ?: return null
        val target = rule.head.scopes.singleOrNull()?.takeIf { rule.head.key !is ScopeKey.Trait }
        if (target == null) {
            errors += EvalError(m.c.rule.loc, m.c.documentName, "prefab '$name' must name a template, extension or record", m.c.rule.endLoc)
            return null
        }
        val placements = ArrayList<Placement>()
        val activations = LinkedHashMap<ActivationPath, MutableList<ActivationOrigin>>()
        place(rule.facts, ActivationPath.of(target), m, rule.head.key, placements, activations, rule::documentOf)
        return PrefabResolution.Found(target, DefaultsEnvironment.ofPaths(cells(placements), emptyList(), emptyList(), activations), name)
    }

    /**
     * Reads the rule of [m] once. A head naming no scope may name a prefab (outside [guard]): the
     * rule then targets the prefab's scope, its facts written over the prefab's.
     */
    fun read(m: Meta, guard: Set<String>): ReadRule? = reads.getOrPut(m) {
        val block = m.c.rule
        val prefabName = block.simpleName?.name?.takeIf { it in prefabDefs && it !in guard && reader.head(block.head, block.loc, block.endLoc, report = false) == null }
        val result = if (prefabName != null) {
            val base = topMetas(prefabDefs.getValue(prefabName)).maxBy { it.seq }.let { read(it, guard + prefabName) }
            // The base's facts keep the document they are written in.
            base?.let { ReadRule(it.head, it.facts + reader.body(block, it.head), m.c.documentName, it.facts.associateWith(it::documentOf)) }
        } else {
            reader.head(block.head, block.loc, block.endLoc)?.let { ReadRule(it, reader.body(block, it), m.c.documentName) }
        }
        errors += reader.errors.map { it.copy(documentName = m.c.documentName) }
        reader.errors.clear()
        result
    }

    fun place(
        facts: List<Fact>, path: ActivationPath, m: Meta, key: ScopeKey,
        out: MutableList<Placement>, activations: MutableMap<ActivationPath, MutableList<ActivationOrigin>>,
        documentOf: (Fact) -> String,
    ) {
        for (f in facts) {
            val doc = documentOf(f)
            // Placements are numbered in reading order, so a later fact of one rule, however
            // deeply nested, outranks an earlier one.
            out += Placement(path, f, m, out.size, key, doc)
            when (f) {
                is RecordFact -> place(f.nested, path.plus(Step(f.name, f.record)), m, key, out, activations) { doc }
                is UnionFact -> (f.branch as? ResolvedRecord)?.let { place(f.nested, path.plus(Step(f.name, it)), m, key, out, activations) { doc } }
                is ActivationFact -> {
                    val at = path.plus(Step(f.name, f.ext))
                    activations.getOrPut(at) { ArrayList() } +=
                        ActivationOrigin(doc, f.loc, f.endLoc, m.c.stratum.name, m.c.prefab)
                    place(f.nested, at, m, key, out, activations) { doc }
                }
                else -> {}
            }
        }
    }

    private fun Meta.loc() = c.loc
    private fun Meta.endLoc() = c.endLoc

    fun cells(placements: List<Placement>): Map<ActivationPath, Map<String, DefaultsCell>> {
        val out = LinkedHashMap<ActivationPath, LinkedHashMap<String, DefaultsCell>>()
        for ((at, group) in placements.filter { it.fact !is ActivationFact }.groupBy { it.path to it.fact.name }) {
            val cell = when (group.first().fact) {
                is ListFact -> listCell(group)
                is MapFact -> mapCell(group)
                else -> scalarCell(group)
            }
            out.getOrPut(at.first) { LinkedHashMap() }[at.second] = cell
        }
        return out
    }

    private fun tops(group: List<Placement>): List<Placement> = group.filter { p -> group.none { it !== p && outranks(it, p) } }

    private fun contributor(p: Placement, literal: String?) =
        PoisonContributor("'${p.meta.c.contributor}'", literal, p.documentName, p.fact.loc, p.fact.endLoc)

    private fun literal(v: EffectiveValue?): String? = (v as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) }

    private fun scalarCell(group: List<Placement>): DefaultsCell {
        val tops = tops(group)
        val distinct = tops.distinctBy { p ->
            when (val f = p.fact) {
                is ValueFact -> valueKey(f.value)
                is UnionFact -> f.branch to f.scalar?.let { valueKey(it) }
                else -> f::class
            }
        }
        if (distinct.size > 1) {
            return PoisonedCell(
                tops.map { contributor(it, literal((it.fact as? ValueFact)?.value ?: (it.fact as? UnionFact)?.scalar)) },
                "(contributors that outrank none of each other set different values)",
            )
        }
        val p = tops.last()
        val c = p.meta.c
        return when (val f = p.fact) {
            is ValueFact -> ResolvedDefault(f.value, p.key, p.documentName, f.loc, f.endLoc, c.stratum.name, c.prefab)
            is UnionFact -> UnionCell(f.scalar, f.branch, p.key, p.documentName, f.loc, f.endLoc, c.stratum.name, c.prefab)
            else -> RecordPresenceCell(p.key, p.documentName, f.loc, f.endLoc, c.stratum.name, c.prefab)
        }
    }

    /** The group ordered lowest authority first, with each step's reach over the steps below it. */
    private fun ordered(group: List<Placement>): Pair<List<Placement>, List<Set<Int>>> {
        // Outranking is transitive, so a step outranks more of the group than any step it outranks.
        val order = group.sortedBy { p -> group.count { outranks(p, it) } }
        return order to order.indices.map { j -> (0 until j).filter { outranks(order[j], order[it]) }.toSet() }
    }

    private fun origin(p: Placement) = ContainerOrigin(
        p.documentName, p.meta.c.stratum.name, p.meta.rank, p.key, p.fact.loc, p.fact.endLoc, p.meta.c.prefab,
    )

    private fun listCell(group: List<Placement>): DefaultsCell {
        val (order, reach) = ordered(group)
        val seeds = order.filter { (it.fact as ListFact).descriptor.seed == SeedOp.SEED }
        val seedTops = tops(seeds)
        val poison = if (seedTops.distinctBy { (it.fact as ListFact).descriptor.seedElements.map(::valueKey) }.size > 1) {
            ContainerPoison(
                seedTops.map { p -> contributor(p, "[" + (p.fact as ListFact).descriptor.seedElements.joinToString(", ") { literal(it) ?: "…" } + "]") },
                "contributors that outrank none of each other seed different values",
            )
        } else null
        return ListComposedCell(order.map { (it.fact as ListFact).descriptor }, order.map(::origin), reach, poison)
    }

    private fun mapCell(group: List<Placement>): DefaultsCell {
        val (order, reach) = ordered(group)
        val seeds = order.filter { (it.fact as MapFact).descriptor.seed == SeedOp.SEED }
        val poison = if (tops(seeds).map { (it.fact as MapFact).descriptor.seedEntries.map { (k, _) -> valueKey(k) } }.distinct().size > 1) {
            ContainerPoison(tops(seeds).map { contributor(it, null) }, "contributors that outrank none of each other seed different entries")
        } else null
        // Scalars written under one key (or one record leaf under it) by contributors no other outranks.
        val written = LinkedHashMap<List<Any>, MutableList<Triple<List<PoisonPathStep>, Placement, EffectiveValue>>>()
        for (p in order) {
            val d = (p.fact as MapFact).descriptor
            for ((k, c) in d.seedEntries + d.put) {
                val scalars = when (c) {
                    is MapValueContribution.Scalar -> listOf(listOf<PoisonPathStep>(PoisonPathStep.Key(k)) to c.value)
                    is MapValueContribution.NestedRecord -> c.leaves.mapNotNull { l ->
                        (l.contribution as? MapValueContribution.Scalar)?.let { listOf(PoisonPathStep.Key(k), PoisonPathStep.Leaf(l.name)) to it.value }
                    }
                    else -> emptyList()
                }
                for ((path, v) in scalars) {
                    val id = path.map { if (it is PoisonPathStep.Key) valueKey(it.key) else it }
                    written.getOrPut(id) { ArrayList() } += Triple(path, p, v)
                }
            }
        }
        val leafPoisons = written.values.mapNotNull { writes ->
            val tops = writes.filter { w -> writes.none { it.second !== w.second && outranks(it.second, w.second) } }
            if (tops.distinctBy { valueKey(it.third) }.size < 2) null
            else LeafPoison(tops.first().first, tops.map { contributor(it.second, literal(it.third)) }, "contributors that outrank none of each other set different values")
        }
        return MapComposedCell(order.map { (it.fact as MapFact).descriptor }, order.map(::origin), reach, poison, leafPoisons)
    }
}
