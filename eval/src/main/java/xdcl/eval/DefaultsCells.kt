package xdcl.eval

/** What the defaults say about one property of a scope: the cells of a [PathNode]. */
public sealed interface DefaultsCell

/** A scalar (or finished) default [value], written by a rule in [source] at [loc] of [documentName]. */
public data class ResolvedDefault(
    val value: EffectiveValue,
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null,
) : DefaultsCell

/**
 * A record property the defaults reach into: the record is built from an empty block, so the
 * defaults of its own scope apply.
 */
public data class RecordPresenceCell(
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null,
) : DefaultsCell

/**
 * A union property the defaults set: to [scalarValue] when the default is a scalar, else to the
 * record [branch], built from an empty block.
 */
public data class UnionCell(
    val scalarValue: EffectiveValue?,
    val branch: ResolvedType,
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null,
) : DefaultsCell

/**
 * Contributors that outrank none of each other set different values; [detail] is the
 * parenthesised reason. Only an error when the config leaves the property unset.
 */
public data class PoisonedCell(val contributors: List<PoisonContributor>, val detail: String) : DefaultsCell

/**
 * The list steps the defaults contribute, lowest authority first, with their [origins]
 * index-aligned; [reachableBelow] gives, for each step, the lower steps it outranks (null when
 * each step outranks all below). [cellPoison] is set when the contributors conflict outright.
 */
public data class ListComposedCell(
    val descriptors: List<ListDescriptor>,
    val origins: List<ContainerOrigin>,
    val reachableBelow: List<Set<Int>>? = null,
    val cellPoison: ContainerPoison? = null,
) : DefaultsCell

/** The map counterpart of [ListComposedCell]; [leafPoisons] mark values inside the map the contributors disagree on. */
public data class MapComposedCell(
    val descriptors: List<MapDescriptor>,
    val origins: List<ContainerOrigin>,
    val reachableBelow: List<Set<Int>>? = null,
    val cellPoison: ContainerPoison? = null,
    val leafPoisons: List<LeafPoison> = emptyList(),
) : DefaultsCell

/** Where one container step came from; [rank] orders strata, lowest first. */
public data class ContainerOrigin(
    val documentName: String,
    val stratum: String,
    val rank: Int,
    val scope: ScopeKey,
    val loc: Int,
    val endLoc: Int,
    val prefab: String? = null,
)

/** A whole container the contributors conflict on; [detail] has no parentheses. */
public data class ContainerPoison(
    val contributors: List<PoisonContributor>,
    val detail: String,
    val escapes: List<String> = emptyList(),
)

/** A value at [path] inside a map the contributors disagree on. */
public data class LeafPoison(
    val path: List<PoisonPathStep>,
    val contributors: List<PoisonContributor>,
    val detail: String,
    val escapes: List<String> = emptyList(),
)

/**
 * One side of a conflict: [origin] names the contributor, [valueLiteral] the value it proposes
 * (null when it is no literal), located at [loc] in [documentName].
 */
public data class PoisonContributor(
    val origin: String,
    val valueLiteral: String?,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
)

/** A default rule that activates an extension: where it is written and who wrote it. */
public data class ActivationOrigin(
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null,
)

/** The places of the [contributors] of a conflict, each labelled as the messages name it. */
public fun relatedLocations(contributors: List<PoisonContributor>): List<RelatedLocation> =
    contributors.map { RelatedLocation(it.documentName, it.loc, it.endLoc, DefaultsEnvironment.contributorLabel(it)) }
