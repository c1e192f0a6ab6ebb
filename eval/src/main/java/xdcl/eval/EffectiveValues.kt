package xdcl.eval

/** An evaluated value, with its type and the source span it came from (-1 when it has none). */
public interface EffectiveValue {
    public val loc: Int
    public val endLoc: Int
    public val type: ResolvedType
}

public data class EffectivePrimitive(
    val value: PrimitiveValue,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

public data class EffectiveList(
    val elements: List<EffectiveValue>,
    override val type: ResolvedList,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

public data class EffectiveMap(
    val entries: List<EffectiveMapEntry>,
    override val type: ResolvedMap,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

public data class EffectiveMapEntry(
    val key: EffectiveValue,
    val value: EffectiveValue,
    val loc: Int,
    val endLoc: Int,
)

/**
 * An evaluated record body: its properties in declaration order and the extensions active in it.
 * [nameLoc]..[nameEndLoc] spans the block's head name, -1 for an anonymous block.
 */
public data class EffectiveRecord(
    val properties: List<EffectiveProperty>,
    val extensions: List<EffectiveExtension>,
    override val type: ResolvedType,
    val nameLoc: Int,
    val nameEndLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

/** One property of an effective record and where its value came from. */
public data class EffectiveProperty(
    val name: String,
    val type: ResolvedType,
    val value: EffectiveValue,
    val source: Provenance,
    val loc: Int,
    val endLoc: Int,
)

/** An extension active in a record, by its root name; [startLoc] is -1 when defaults activated it. */
public data class EffectiveExtension(
    val rootName: String,
    val record: EffectiveRecord,
    val startLoc: Int,
    val endLoc: Int,
    val activationOrigins: List<ActivationOrigin> = emptyList(),
)

/** The evaluated config: the template its body names and the record it evaluates to. */
public data class EffectiveDefinition(
    val rootName: String,
    val template: ResolvedTemplate,
    val record: EffectiveRecord,
)

/** Where an effective property's value came from. */
public sealed interface Provenance {
    /** Written in the config. */
    public object Config : Provenance
    /** The schema's default for the property. */
    public object SchemaDefault : Provenance
    /** Folded from several layers of list or map ops. */
    public object Composed : Provenance
    /** A defaults cell that came in through the prefab [prefab]. */
    public data class Prefab(
        val prefab: String,
        val source: ScopeKey,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val stratum: String,
    ) : Provenance
    /** A defaults cell written by a plugin's default rule. */
    public data class UserDefault(
        val source: ScopeKey,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val stratum: String,
    ) : Provenance
}
