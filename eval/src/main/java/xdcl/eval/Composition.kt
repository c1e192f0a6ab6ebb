package xdcl.eval

import xdcl.eval.internal.DefaultLiteral
import xdcl.eval.internal.toPrimitiveValue

/*
 * List and map composition: the ops one layer writes (a descriptor) and the fold of several
 * layers into one value. Layers fold in index order, lowest first, so "above" means later.
 *  - seed sets the base value; what other layers prepend, append or put survives it.
 *  - reset is a floor: it discards everything below it.
 *  - restrict is a lock: it discards what lies below, like reset, and forbids every change above
 *    it. A reset above a lock is a window inversion; a restrict above a lock with another value is
 *    a restrict collision; a restrict with the same value is compatible. Any other op above a lock
 *    is ignored.
 *  - remove drops the matching values below it and in its own seed; its own prepend, append and
 *    put come after it.
 */

/** The value-setting op of a descriptor; at most one per op record. */
public enum class SeedOp { SEED, RESET, RESTRICT }

/**
 * The list ops one layer writes. [seed] is null when the layer wrote no seed-like op.
 * [overrideFresh] marks a descriptor written by the config itself rather than contributed by a
 * defaults layer.
 */
public data class ListDescriptor(
    val seed: SeedOp?,
    val seedElements: List<EffectiveValue>,
    val prepend: List<EffectiveValue> = emptyList(),
    val append: List<EffectiveValue> = emptyList(),
    val remove: List<EffectiveValue> = emptyList(),
    val overrideFresh: Boolean = false,
)

/**
 * The map ops one layer writes; values stay contributions so nested lists, maps and records merge
 * across layers. [explicitEmpty] marks a descriptor written by the config itself, which counts as
 * written even with no entries.
 */
public data class MapDescriptor(
    val seed: SeedOp?,
    val seedEntries: List<Pair<EffectiveValue, MapValueContribution>>,
    val put: List<Pair<EffectiveValue, MapValueContribution>> = emptyList(),
    val removeKeys: List<EffectiveValue> = emptyList(),
    val explicitEmpty: Boolean = false,
)

/** One layer's value for a map key, kept unevaluated as far as it may still merge. */
public sealed interface MapValueContribution {
    /** A finished value; a later layer replaces it. */
    public data class Scalar(val value: EffectiveValue) : MapValueContribution

    /** A list value; the descriptors of all layers fold together. */
    public data class NestedList(val descriptor: ListDescriptor, val loc: Int, val endLoc: Int) : MapValueContribution

    /** A map value; the descriptors of all layers fold together. */
    public data class NestedMap(val descriptor: MapDescriptor, val loc: Int, val endLoc: Int) : MapValueContribution

    /** A union value resolved to [type]; layers naming the same branch merge their [inner] values. */
    public data class UnionValue(
        val type: ResolvedType,
        val inner: MapValueContribution,
        val loc: Int,
        val endLoc: Int,
    ) : MapValueContribution

    /** A record value; layers merge leaf by leaf. */
    public data class NestedRecord(
        val type: ResolvedRecord,
        val leaves: List<RecordLeafContribution>,
        val loc: Int,
        val endLoc: Int,
    ) : MapValueContribution
}

/** One property written in a record contribution, located at its name. */
public data class RecordLeafContribution(
    val name: String,
    val contribution: MapValueContribution,
    val loc: Int,
    val endLoc: Int,
)

/** Where one folded step came from: the config, or a defaults contribution. */
public sealed interface CompositionOrigin {
    /** The config's own step, always folded last. */
    public data object Config : CompositionOrigin

    /** A step contributed by a default rule (or a prefab) at [loc] in [documentName]. */
    public data class Contribution(
        val documentName: String,
        val stratum: String,
        val rank: Int,
        val scope: ScopeKey,
        val loc: Int,
        val endLoc: Int,
        val prefab: String?,
    ) : CompositionOrigin
}

/** Why a composed value, or one part of it, has no value. */
public enum class PoisonKind {
    /** Contributors that outrank none of the others disagree; found while composing defaults. */
    Precomputed,
    /** A restrict sits above another restrict with a different value. */
    StructuralRestrictCollision,
    /** A reset sits above a restrict, or a restrict beside an unrelated reset. */
    StructuralWindowInversion,
}

/** One step of a path into a map value: a map key or a record property. */
public sealed interface PoisonPathStep {
    public data class Key(val key: EffectiveValue) : PoisonPathStep

    public data class Leaf(val name: String) : PoisonPathStep
}

/**
 * Which folded steps outrank which: step `upper` reaches step `lower` when it sits above it by
 * authority. Without a relation every later step reaches every earlier one.
 */
public class Reach private constructor(private val below: List<Set<Int>>?) {
    /** Whether the step at [upper] outranks the step at [lower]; steps past the relation reach all. */
    public fun reaches(upper: Int, lower: Int): Boolean =
        below == null || upper >= below.size || lower in below[upper]

    /** The relation among the steps at [layers] (indices into this relation), renumbered from 0. */
    internal fun sub(layers: List<Int>): Reach =
        if (below == null) ORDERED
        else Reach(layers.indices.map { u -> layers.indices.filter { l -> l < u && reaches(layers[u], layers[l]) }.toSet() })

    public companion object {
        /** Plain fold order: each step outranks all below it. */
        public val ORDERED: Reach = Reach(null)

        /** For each step, the indices of the lower steps it outranks. */
        public fun of(reachableBelow: List<Set<Int>>): Reach = Reach(reachableBelow)
    }
}

/**
 * The reach relation of a cell's steps ([reachableBelow], null when they are plainly ordered),
 * plus the config's own step on top when [hasOwnStep]: the config outranks every layer.
 */
public fun containerReaches(reachableBelow: List<Set<Int>>?, hasOwnStep: Boolean): Reach =
    when {
        reachableBelow == null -> Reach.ORDERED
        hasOwnStep -> Reach.of(reachableBelow + setOf((0 until reachableBelow.size).toSet()))
        else -> Reach.of(reachableBelow)
    }

/** A canonical, location-free form of a value, so equal values written in different places compare equal. */
public fun valueKey(key: EffectiveValue): Any = when (key) {
    is EffectivePrimitive -> key.value
    is EffectiveList -> key.elements.map { valueKey(it) }
    is EffectiveComposedList -> key.elements.map { valueKey(it) }
    is EffectiveMap -> key.entries.map { valueKey(it.key) to valueKey(it.value) }
    is EffectiveRecord -> key.type to key.properties.map { it.name to valueKey(it.value) }
    else -> key
}

/** The fold of list steps: the elements, or the structural [poison] that stops it. */
public data class ListFoldResult(val elements: List<EffectiveValue>, val poison: PoisonKind? = null) {
    /** True when the fold failed on two restricts with different values. */
    val restrictCollision: Boolean get() = poison == PoisonKind.StructuralRestrictCollision
}

/** One key of a folded map and its merged value. */
public data class MapFoldEntry(val key: EffectiveValue, val value: MapValueFold)

/** The fold of map steps: the entries in first-written order, or the structural [poison] that stops it. */
public data class MapFoldResult(val entries: List<MapFoldEntry>, val poison: PoisonKind? = null) {
    /** True when the fold failed on two restricts with different values. */
    val restrictCollision: Boolean get() = poison == PoisonKind.StructuralRestrictCollision
}

/** The merged value of one map key (or record leaf) after folding. */
public sealed interface MapValueFold {
    /** A finished value last written by the step at [originIndex]. */
    public data class ScalarValue(val originIndex: Int, val value: EffectiveValue) : MapValueFold

    /** A nested list folded from every layer that wrote it. */
    public data class ListValue(val elements: List<EffectiveValue>, val loc: Int, val endLoc: Int) : MapValueFold

    /** A nested map folded from every layer that wrote it. */
    public data class MapValue(val fold: MapFoldResult, val loc: Int, val endLoc: Int) : MapValueFold

    /** A record merged leaf by leaf. */
    public data class RecordMerge(
        val type: ResolvedRecord,
        val leaves: List<Pair<String, MapValueFold>>,
        val loc: Int,
        val endLoc: Int,
    ) : MapValueFold

    /** A union value on the branch [type]. */
    public data class UnionValue(val type: ResolvedType, val inner: MapValueFold) : MapValueFold

    /** A nested list or map whose own fold failed with [kind]. */
    public data class Poisoned(val kind: PoisonKind) : MapValueFold
}

/** A composed list or map: the result of folding more than one step. */
public sealed interface EffectiveComposition : EffectiveValue

/** A list folded from several steps; [deadRemove] marks a config `remove` at [deadRemoveLoc]. */
public data class EffectiveComposedList(
    val elements: List<EffectiveValue>,
    override val type: ResolvedList,
    override val loc: Int,
    override val endLoc: Int,
    val deadRemove: Boolean = false,
    val deadRemoveLoc: Int = -1,
    val deadRemoveEndLoc: Int = -1,
) : EffectiveComposition

/** A map folded from several steps, whose entries may be poisoned. */
public data class EffectiveComposedMap(
    val entries: List<ComposedEntry>,
    override val type: ResolvedMap,
    override val loc: Int,
    override val endLoc: Int,
    val deadRemove: Boolean = false,
    val deadRemoveLoc: Int = -1,
    val deadRemoveEndLoc: Int = -1,
) : EffectiveComposition

/** One entry of a composed map. */
public sealed interface ComposedEntry {
    public val key: EffectiveValue
}

/** An entry whose value the contributors could not agree on. */
public data class PoisonedMapEntry(
    override val key: EffectiveValue,
    val contributors: List<PoisonContributor>,
    val detail: String,
    val kind: PoisonKind,
    val escapes: List<String> = emptyList(),
) : ComposedEntry

/** An entry with a value. */
public data class CleanMapEntry(override val key: EffectiveValue, val value: EffectiveValue) : ComposedEntry

/** A value inside a composed map that the contributors could not agree on. */
public data class EffectivePoison(
    val contributors: List<PoisonContributor>,
    val detail: String,
    val kind: PoisonKind,
    val escapes: List<String>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

/** Folds list steps in order under [reaches]; see the rules at the top of this file. */
public fun foldList(descriptors: List<ListDescriptor>, reaches: Reach = Reach.ORDERED): ListFoldResult {
    var base = emptyList<EffectiveValue>()
    var pre = emptyList<EffectiveValue>()
    var post = emptyList<EffectiveValue>()
    var lock = -1
    val floors = ArrayList<Int>()
    for ((j, d) in descriptors.withIndex()) {
        if (lock >= 0) {
            when (d.seed) {
                SeedOp.RESET -> return ListFoldResult(emptyList(), PoisonKind.StructuralWindowInversion)
                SeedOp.RESTRICT -> if (d.seedElements.map(::valueKey) != descriptors[lock].seedElements.map(::valueKey)) {
                    return ListFoldResult(emptyList(), PoisonKind.StructuralRestrictCollision)
                }
                else -> {}
            }
            continue
        }
        when (d.seed) {
            SeedOp.SEED -> base = d.seedElements
            SeedOp.RESET, SeedOp.RESTRICT -> {
                // A lock beside a floor it does not outrank has no order to settle them.
                if (d.seed == SeedOp.RESTRICT && floors.any { !reaches.reaches(j, it) }) {
                    return ListFoldResult(emptyList(), PoisonKind.StructuralWindowInversion)
                }
                base = d.seedElements
                pre = emptyList()
                post = emptyList()
                if (d.seed == SeedOp.RESET) floors += j else lock = j
            }
            null -> {}
        }
        if (d.remove.isNotEmpty()) {
            val gone = d.remove.mapTo(HashSet()) { valueKey(it) }
            base = base.filterNot { valueKey(it) in gone }
            pre = pre.filterNot { valueKey(it) in gone }
            post = post.filterNot { valueKey(it) in gone }
        }
        pre = d.prepend + pre
        post = post + d.append
    }
    return ListFoldResult(pre + base + post)
}

/**
 * Builds the value of a list from its steps: a plain [EffectiveList] for one step, an
 * [EffectiveComposedList] for several, or null when the fold is structurally poisoned.
 */
public fun buildListValue(
    descriptors: List<ListDescriptor>,
    origins: List<CompositionOrigin>,
    type: ResolvedList,
    loc: Int,
    endLoc: Int,
    reaches: Reach = Reach.ORDERED,
): EffectiveValue? {
    val fold = foldList(descriptors, reaches)
    if (fold.poison != null) return null
    return if (origins.size > 1) EffectiveComposedList(fold.elements, type, loc, endLoc)
    else EffectiveList(fold.elements, type, loc, endLoc)
}

// The merge state of one map key while folding; nested containers keep their layers' descriptors
// and fold them once every layer is in.
private sealed interface Acc

private class ScalarAcc(val origin: Int, val value: EffectiveValue) : Acc

private class ListAcc(val loc: Int, val endLoc: Int) : Acc {
    val descriptors = ArrayList<ListDescriptor>()
    val layers = ArrayList<Int>()
}

private class MapAcc(val loc: Int, val endLoc: Int) : Acc {
    val descriptors = ArrayList<MapDescriptor>()
    val layers = ArrayList<Int>()
}

private class RecordAcc(val type: ResolvedRecord, val loc: Int, val endLoc: Int) : Acc {
    val leaves = LinkedHashMap<String, Acc>()
}

private class UnionAcc(val type: ResolvedType, var inner: Acc) : Acc

private class Slot(val key: EffectiveValue, var acc: Acc, var fromSeed: Boolean)

private fun merge(acc: Acc?, c: MapValueContribution, layer: Int): Acc = when (c) {
    is MapValueContribution.Scalar -> ScalarAcc(layer, c.value)
    is MapValueContribution.NestedList ->
        (acc as? ListAcc ?: ListAcc(c.loc, c.endLoc)).also { it.descriptors += c.descriptor; it.layers += layer }
    is MapValueContribution.NestedMap ->
        (acc as? MapAcc ?: MapAcc(c.loc, c.endLoc)).also { it.descriptors += c.descriptor; it.layers += layer }
    is MapValueContribution.NestedRecord -> {
        val rec = if (acc is RecordAcc && acc.type === c.type) acc else RecordAcc(c.type, c.loc, c.endLoc)
        for (leaf in c.leaves) rec.leaves[leaf.name] = merge(rec.leaves[leaf.name], leaf.contribution, layer)
        rec
    }
    is MapValueContribution.UnionValue ->
        if (acc is UnionAcc && acc.type == c.type) acc.also { it.inner = merge(it.inner, c.inner, layer) }
        else UnionAcc(c.type, merge(null, c.inner, layer))
}

private fun finish(acc: Acc, reaches: Reach): MapValueFold = when (acc) {
    is ScalarAcc -> MapValueFold.ScalarValue(acc.origin, acc.value)
    is ListAcc -> foldList(acc.descriptors, reaches.sub(acc.layers)).let {
        if (it.poison != null) MapValueFold.Poisoned(it.poison) else MapValueFold.ListValue(it.elements, acc.loc, acc.endLoc)
    }
    is MapAcc -> foldMap(acc.descriptors, reaches.sub(acc.layers)).let {
        if (it.poison != null) MapValueFold.Poisoned(it.poison) else MapValueFold.MapValue(it, acc.loc, acc.endLoc)
    }
    is RecordAcc -> MapValueFold.RecordMerge(acc.type, acc.leaves.map { (n, a) -> n to finish(a, reaches) }, acc.loc, acc.endLoc)
    is UnionAcc -> MapValueFold.UnionValue(acc.type, finish(acc.inner, reaches))
}

// A location-free form of a contribution, for comparing two restricts.
private fun contributionKey(c: MapValueContribution): Any = when (c) {
    is MapValueContribution.Scalar -> valueKey(c.value)
    is MapValueContribution.NestedList -> c.descriptor.let { d ->
        listOf(d.seed) + listOf(d.seedElements, d.prepend, d.append, d.remove).map { l -> l.map { valueKey(it) } }
    }
    is MapValueContribution.NestedMap -> mapDescriptorKey(c.descriptor)
    is MapValueContribution.UnionValue -> c.type to contributionKey(c.inner)
    is MapValueContribution.NestedRecord -> c.type to c.leaves.map { it.name to contributionKey(it.contribution) }
}

private fun mapDescriptorKey(d: MapDescriptor): Any =
    listOf(d.seed, entriesKey(d.seedEntries), entriesKey(d.put), d.removeKeys.map { valueKey(it) })

private fun entriesKey(entries: List<Pair<EffectiveValue, MapValueContribution>>): Any =
    entries.map { (k, v) -> valueKey(k) to contributionKey(v) }

/** Folds map steps in order under [reaches]; see the rules at the top of this file. */
public fun foldMap(descriptors: List<MapDescriptor>, reaches: Reach = Reach.ORDERED): MapFoldResult {
    val slots = LinkedHashMap<Any, Slot>()
    var lock = -1
    val floors = ArrayList<Int>()
    fun write(entries: List<Pair<EffectiveValue, MapValueContribution>>, layer: Int, fromSeed: Boolean) {
        for ((k, c) in entries) {
            val slot = slots[valueKey(k)]
            if (slot == null) slots[valueKey(k)] = Slot(k, merge(null, c, layer), fromSeed)
            else { slot.acc = merge(slot.acc, c, layer); slot.fromSeed = slot.fromSeed || fromSeed }
        }
    }
    for ((j, d) in descriptors.withIndex()) {
        if (lock >= 0) {
            when (d.seed) {
                SeedOp.RESET -> return MapFoldResult(emptyList(), PoisonKind.StructuralWindowInversion)
                SeedOp.RESTRICT -> if (entriesKey(d.seedEntries) != entriesKey(descriptors[lock].seedEntries)) {
                    return MapFoldResult(emptyList(), PoisonKind.StructuralRestrictCollision)
                }
                else -> {}
            }
            continue
        }
        when (d.seed) {
            // A later seed replaces the earlier seeds' entries; entries put by any layer stay.
            SeedOp.SEED -> slots.values.removeIf { it.fromSeed }
            SeedOp.RESET, SeedOp.RESTRICT -> {
                if (d.seed == SeedOp.RESTRICT && floors.any { !reaches.reaches(j, it) }) {
                    return MapFoldResult(emptyList(), PoisonKind.StructuralWindowInversion)
                }
                slots.clear()
                if (d.seed == SeedOp.RESET) floors += j else lock = j
            }
            null -> {}
        }
        write(d.seedEntries, j, fromSeed = true)
        for (k in d.removeKeys) slots.remove(valueKey(k))
        write(d.put, j, fromSeed = false)
    }
    return MapFoldResult(slots.values.map { MapFoldEntry(it.key, finish(it.acc, reaches)) })
}

/**
 * Builds the value of a map from its steps: a plain [EffectiveMap] for one clean step, otherwise an
 * [EffectiveComposedMap] in which the [leafPoisons] (and the further poisons in [refinePaths]) whose
 * paths reach a value mark that value as poisoned. Null when the fold is structurally poisoned.
 */
public fun buildMapValue(
    descriptors: List<MapDescriptor>,
    origins: List<CompositionOrigin>,
    leafPoisons: List<LeafPoison>,
    refinePaths: List<LeafPoison>,
    mapType: ResolvedMap,
    loc: Int,
    endLoc: Int,
    reaches: Reach = Reach.ORDERED,
): EffectiveValue? {
    val fold = foldMap(descriptors, reaches)
    if (fold.poison != null) return null
    val poisons = leafPoisons + refinePaths
    val m = Materializer(origins)
    if (origins.size <= 1 && poisons.isEmpty() && fold.entries.none { m.hasStructuralPoison(it.value) }) {
        return EffectiveMap(
            fold.entries.map { EffectiveMapEntry(it.key, m.value(it.value, mapType.value, emptyList()), it.key.loc, it.key.endLoc) },
            mapType, loc, endLoc,
        )
    }
    val entries = fold.entries.map { entry ->
        val mine = poisons.filter { (it.path.firstOrNull() as? PoisonPathStep.Key)?.let { k -> valueKey(k.key) == valueKey(entry.key) } == true }
        val own = mine.firstOrNull { it.path.size == 1 }
        val structural = entry.value as? MapValueFold.Poisoned
        when {
            own != null -> PoisonedMapEntry(entry.key, own.contributors, own.detail, PoisonKind.Precomputed, own.escapes)
            structural != null -> PoisonedMapEntry(entry.key, emptyList(), structuralDetail(structural.kind), structural.kind)
            else -> CleanMapEntry(entry.key, m.value(entry.value, mapType.value, mine.map { it.copy(path = it.path.drop(1)) }))
        }
    }
    return EffectiveComposedMap(entries, mapType, loc, endLoc)
}

private fun structuralDetail(kind: PoisonKind): String = when (kind) {
    PoisonKind.StructuralRestrictCollision -> "a restrict sits above another restrict with a different value"
    else -> "a reset sits above a restrict"
}

/** Turns folded map values into effective values, placing the poisons whose paths reach them. */
private class Materializer(val origins: List<CompositionOrigin>) {
    fun hasStructuralPoison(v: MapValueFold): Boolean = when (v) {
        is MapValueFold.Poisoned -> true
        is MapValueFold.MapValue -> v.fold.entries.any { hasStructuralPoison(it.value) }
        is MapValueFold.RecordMerge -> v.leaves.any { hasStructuralPoison(it.second) }
        is MapValueFold.UnionValue -> hasStructuralPoison(v.inner)
        else -> false
    }

    /** [poisons] have paths relative to [v]; one with an empty path poisons [v] itself. */
    fun value(v: MapValueFold, type: ResolvedType, poisons: List<LeafPoison>): EffectiveValue {
        poisons.firstOrNull { it.path.isEmpty() }?.let {
            return EffectivePoison(it.contributors, it.detail, PoisonKind.Precomputed, it.escapes, type, -1, -1)
        }
        fun under(step: (PoisonPathStep) -> Boolean) =
            poisons.filter { step(it.path.first()) }.map { it.copy(path = it.path.drop(1)) }
        return when (v) {
            is MapValueFold.ScalarValue -> v.value
            is MapValueFold.Poisoned -> EffectivePoison(emptyList(), structuralDetail(v.kind), v.kind, emptyList(), type, -1, -1)
            is MapValueFold.UnionValue -> value(v.inner, v.type, poisons)
            is MapValueFold.ListValue ->
                EffectiveList(v.elements, type as? ResolvedList ?: ResolvedList(type), v.loc, v.endLoc)
            is MapValueFold.MapValue -> {
                val mt = type as ResolvedMap
                EffectiveMap(
                    v.fold.entries.map { e ->
                        val sub = under { it is PoisonPathStep.Key && valueKey(it.key) == valueKey(e.key) }
                        EffectiveMapEntry(e.key, value(e.value, mt.value, sub), e.key.loc, e.key.endLoc)
                    },
                    mt, v.loc, v.endLoc,
                )
            }
            is MapValueFold.RecordMerge -> {
                val byName = v.leaves.toMap()
                // Properties keep the record's declaration order; a leaf no step wrote takes the schema default.
                val properties = v.type.properties.mapNotNull { rp ->
                    val leaf = byName[rp.name] ?: return@mapNotNull rp.default?.let { lit ->
                        val value = EffectivePrimitive(lit.toPrimitiveValue(), DefaultLiteral.bind(lit, rp.type) ?: rp.type, -1, -1)
                        EffectiveProperty(rp.name, rp.type, value, Provenance.SchemaDefault, -1, -1)
                    }
                    val sub = under { it is PoisonPathStep.Leaf && it.name == rp.name }
                    EffectiveProperty(rp.name, rp.type, value(leaf, rp.type, sub), provenance(leaf), -1, -1)
                }
                EffectiveRecord(properties, emptyList(), v.type, -1, -1, v.loc, v.endLoc)
            }
        }
    }

    // A leaf keeps the provenance of the step that wrote it; merged leaves are Composed.
    private fun provenance(v: MapValueFold): Provenance {
        val origin = (v as? MapValueFold.ScalarValue)?.let { origins.getOrNull(it.originIndex) } ?: return Provenance.Composed
        return when (origin) {
            CompositionOrigin.Config -> Provenance.Config
            is CompositionOrigin.Contribution ->
                if (origin.prefab != null) Provenance.Prefab(origin.prefab, origin.scope, origin.documentName, origin.loc, origin.endLoc, origin.stratum)
                else Provenance.UserDefault(origin.scope, origin.documentName, origin.loc, origin.endLoc, origin.stratum)
        }
    }
}
