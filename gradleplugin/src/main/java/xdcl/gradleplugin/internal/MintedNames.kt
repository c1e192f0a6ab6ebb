package xdcl.gradleplugin.internal

/**
 * The names the Java surface mints for its own bookkeeping bindings. Each carries a dollar sign,
 * which no source identifier can contain, so a minted name cannot collide with a declared one.
 * Only [VALUE_COMPONENT] lacks the dollar.
 */
internal object MintedNames {
    /** The suffix marking a minted name. */
    private const val SUFFIX = "$"

    /** The binding holding the carrier of a matched wrapper's payload. */
    const val NODE = "node$"

    /** The property holding a closure's captured provider references. */
    const val PROVIDERS = "providers$"

    /** The suffix of a generated implementation class's name. */
    const val IMPL = "Impl$"

    /** The reserved `value` name. */
    const val VALUE_COMPONENT = "value"

    /** Whether [reference]'s first dotted component is the reserved [VALUE_COMPONENT]. */
    fun obscuredBy(reference: String): Boolean = reference.substringBefore('.') == VALUE_COMPONENT

    /** The extractor function for the named wrapper [wrapperName]. */
    fun extractor(wrapperName: String): String = "$wrapperName$SUFFIX" + "extract"

    /** The bookkeeping field for the generated Java [javaName]. */
    fun field(javaName: String): String = "$javaName$SUFFIX"

    /** The block-local binding for the emitted Java [javaName] parameter. */
    fun local(javaName: String): String = "$javaName$SUFFIX" + "Value"

    /**
     * The lambda binder at [depth]: the root keeps the bare `n$`, a nested one carries its depth
     * so each level takes a distinct name.
     */
    fun lambda(depth: Int): String =
        if (depth == 0) "n" + SUFFIX else "n" + "$depth$SUFFIX"
}
