package xdcl.gradleplugin.internal

import xdcl.text.DocReferenceSite
import xdcl.text.findDocReferenceSites

/**
 * Makes schema doc prose read literally in a `///` Markdown doc comment: Markdown punctuation is
 * backslash-escaped, `@` (which would open a Javadoc tag) becomes an entity, and each doc reference is
 * replaced by its translation.
 */
internal object DocMarkdownEscaper {
    // Punctuation with inline meaning anywhere in a line.
    private const val INLINE = "\\`*_[]<>&|~"
    // Punctuation that opens a block (heading, quote, list, setext underline, thematic break) at a line start.
    private const val LINE_START = "#>-+=*"

    /**
     * [text] escaped, each reference site replaced by `translate(site)`; an untranslated site keeps
     * just its display text.
     */
    fun escape(text: String, translate: (DocReferenceSite) -> String?): String {
        val out = StringBuilder(text.length + 16)
        var at = 0
        for (site in findDocReferenceSites(text)) {
            escapeInto(out, text, at, site.start)
            out.append(translate(site) ?: escaped(site.displayIn(text)))
            at = site.end
        }
        escapeInto(out, text, at, text.length)
        return out.toString()
    }

    private fun escaped(s: String): String = StringBuilder().also { escapeInto(it, s, 0, s.length) }.toString()

    private fun escapeInto(out: StringBuilder, text: String, from: Int, to: Int) {
        for (i in from until to) {
            val c = text[i]
            when {
                c == '@' -> out.append("&#64;")
                c in INLINE || (c in LINE_START && atLineStart(text, i)) -> out.append('\\').append(c)
                // "1." or "1)" opening a line would start an ordered list.
                (c == '.' || c == ')') && digitsFromLineStart(text, i) -> out.append('\\').append(c)
                else -> out.append(c)
            }
        }
    }

    private fun atLineStart(text: String, i: Int): Boolean {
        var k = i - 1
        while (k >= 0 && text[k] == ' ') k--
        return k < 0 || text[k] == '\n'
    }

    private fun digitsFromLineStart(text: String, i: Int): Boolean {
        var k = i - 1
        if (k < 0 || !text[k].isDigit()) return false
        while (k >= 0 && text[k].isDigit()) k--
        return atLineStart(text, k + 1)
    }
}
