package xdcl.gradleplugin.internal

/**
 * A render failure carrying the location [loc] of the site it was raised for.
 */
internal class RenderFailure(
    val loc: Int,
    message: String
) : RuntimeException(message)
