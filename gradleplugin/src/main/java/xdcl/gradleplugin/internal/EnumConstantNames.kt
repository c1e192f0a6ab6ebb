package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames

/**
 * Names for generated enum facade constants.
 */
internal object EnumConstantNames {
    /** Maps [symbol] to its enum constant name. */
    fun constantName(symbol: String): String {
        val out = StringBuilder(symbol.length)
        var upper = false
        for (c in symbol) {
            when {
                // Example: "big-endian.v2" becomes "bigEndian_v2" before JavaNames.javaName is
                // applied.
                c == '-' -> upper = true
                else -> {
                    // `-` is dropped and upper-cases the next ASCII letter; `.` becomes `_`.
                    out.append(if (c == '.') '_' else if (upper && c.isAsciiLetter()) c.uppercaseChar() else c)
                    // Cleared after any kept character, so a `-` before a non-letter ("-1")
                    // changes nothing later; a trailing `-` just vanishes.
                    upper = false
                }
            }
        }
        return JavaNames.javaName(out.toString())
    }

    /** The ASCII letters the `-` case transform acts on. */
    private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'
}
