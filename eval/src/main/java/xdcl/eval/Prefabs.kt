package xdcl.eval

/**
 * Resolves prefab names a config invokes: as its top-level head (a template prefab), as an
 * extension activation, or as a record value. A resolution carries the defaults environment the
 * invoked body is evaluated under.
 */
public interface PrefabResolver {
    /** The template prefab named [name], or null when no prefab has that name. */
    public fun resolveTopLevel(name: String): PrefabResolution?

    /** The names of the template prefabs, for suggestions. */
    public fun topLevelNames(): List<String>

    /** The names of the extension prefabs. */
    public fun activationNames(): Collection<String>

    /** The extension prefab named [name], layered over [env]; null when no prefab has that name. */
    public fun resolveActivation(name: String, env: DefaultsEnvironment): PrefabResolution?

    /** The names of the record prefabs. */
    public fun valueNames(): Collection<String>

    /** The record prefab named [name], layered over [env]; null when no prefab has that name. */
    public fun resolveValue(name: String, env: DefaultsEnvironment): PrefabResolution?
}

/** What a prefab name resolves to. */
public sealed interface PrefabResolution {
    /** The prefab [prefabName] targets [target]; its body is evaluated under [environment]. */
    public data class Found(
        val target: ExtensibleScope,
        val environment: DefaultsEnvironment,
        val prefabName: String,
    ) : PrefabResolution

    /** Contributors that outrank none of each other define the name differently; [detail] has no parentheses. */
    public data class Poisoned(val contributors: List<PoisonContributor>, val detail: String) : PrefabResolution

    /** The prefab exists but targets a [kindLabel] ('template', 'extension', 'record') named [scopeName], unusable here. */
    public data class WrongKind(val kindLabel: String, val scopeName: String) : PrefabResolution
}

/** The resolver of a config evaluated without prefabs: no name resolves. */
public val noPrefabs: PrefabResolver = object : PrefabResolver {
    override fun resolveTopLevel(name: String): PrefabResolution? = null
    override fun topLevelNames(): List<String> = emptyList()
    override fun activationNames(): Collection<String> = emptyList()
    override fun resolveActivation(name: String, env: DefaultsEnvironment): PrefabResolution? = null
    override fun valueNames(): Collection<String> = emptyList()
    override fun resolveValue(name: String, env: DefaultsEnvironment): PrefabResolution? = null
}
