package xdcl.gradleplugin.internal

/**
 * A typed [payload] together with [obscured], which records whether it was reached through a
 * reference obscured by the reserved `value` name.
 */
internal class ValuePayload<out T>(val payload: T, val obscured: Boolean)
