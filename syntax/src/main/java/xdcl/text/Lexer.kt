package xdcl.text

/** Token kinds shared by the config and the schema language; keywords are plain [IDENT]s, read in context. */
internal enum class Tok { IDENT, INT, FLOAT, STRING, SYMBOL, DOC, PUNCT, ERROR, EOF }

/**
 * One token at [loc] until [endLoc]. [value] is the source text, except for a STRING (its decoded
 * content), a SYMBOL (its name without `:`), a DOC (the line after `/// `, whose first character is at
 * [loc]) and an ERROR (its message).
 */
internal class Token(val kind: Tok, val value: String, val loc: Int, val endLoc: Int)

private fun isLetter(c: Char) = c in 'a'..'z' || c in 'A'..'Z' || c == '_'
private fun isDigit(c: Char) = c in '0'..'9'
private val twoCharPuncts = setOf("==", "!=", "<=", ">=", "..")
private const val ONE_CHAR_PUNCTS = "{}[],:.&|=?<>"

/** Splits [src] into tokens ending with EOF; lexing stops at the first bad character with an ERROR token. */
internal fun lex(src: String): List<Token> {
    val out = ArrayList<Token>()
    fun at(k: Int) = if (k < src.length) src[k] else '\u0000'
    fun error(loc: Int, endLoc: Int, message: String): List<Token> {
        out += Token(Tok.ERROR, message, loc, endLoc)
        out += Token(Tok.EOF, "", src.length, src.length)
        return out
    }
    var i = 0
    while (true) {
        while (i < src.length && src[i].isWhitespace()) i++
        if (i >= src.length) break
        val start = i
        val c = src[i]
        when {
            src.startsWith("//", i) -> {
                val eol = src.indexOf('\n', i).let { if (it < 0) src.length else it }
                if (src.startsWith("///", i)) {
                    val textStart = if (at(i + 3) == ' ') i + 4 else i + 3
                    val textEnd = maxOf(textStart, if (src[eol - 1] == '\r') eol - 1 else eol)
                    out += Token(Tok.DOC, src.substring(textStart, textEnd), textStart, textEnd)
                }
                i = eol
            }
            isLetter(c) -> {
                while (isLetter(at(i)) || isDigit(at(i))) i++
                out += Token(Tok.IDENT, src.substring(start, i), start, i)
            }
            isDigit(c) || (c == '-' && isDigit(at(i + 1))) -> {
                i++
                while (isDigit(at(i))) i++
                // A Float needs a digit after '.', so `1..10` stays Int, `..`, Int.
                val float = at(i) == '.' && isDigit(at(i + 1))
                if (float) {
                    i++
                    while (isDigit(at(i))) i++
                    if (at(i) == 'e' || at(i) == 'E') {
                        var k = i + 1
                        if (at(k) == '+' || at(k) == '-') k++
                        if (isDigit(at(k))) {
                            i = k
                            while (isDigit(at(i))) i++
                        }
                    }
                }
                val text = src.substring(start, i)
                val inRange = if (float) text.toDouble().isFinite() else text.toLongOrNull() != null
                if (!inRange) return error(start, i, "number '$text' is out of range")
                out += Token(if (float) Tok.FLOAT else Tok.INT, text, start, i)
            }
            c == '"' -> {
                val sb = StringBuilder()
                i++
                while (true) {
                    if (i >= src.length) return error(start, i, "unterminated string")
                    val ch = src[i]
                    if (ch == '"') break
                    if (ch == '\\') {
                        val escaped = when (at(i + 1)) {
                            't' -> '\t'; 'n' -> '\n'; 'r' -> '\r'; '"' -> '"'; '\\' -> '\\'
                            else -> return error(i, minOf(i + 2, src.length), "unknown escape in string")
                        }
                        sb.append(escaped)
                        i += 2
                    } else {
                        sb.append(ch)
                        i++
                    }
                }
                i++
                out += Token(Tok.STRING, sb.toString(), start, i)
            }
            // A symbol starts only where ':' directly precedes a letter; `key: value` keeps the space.
            c == ':' && isLetter(at(i + 1)) -> {
                i++
                while (isLetter(at(i)) || isDigit(at(i)) || at(i) == '-' || at(i) == '.') i++
                out += Token(Tok.SYMBOL, src.substring(start + 1, i), start, i)
            }
            i + 2 <= src.length && src.substring(i, i + 2) in twoCharPuncts -> {
                i += 2
                out += Token(Tok.PUNCT, src.substring(start, i), start, i)
            }
            c in ONE_CHAR_PUNCTS -> {
                i++
                out += Token(Tok.PUNCT, c.toString(), start, i)
            }
            else -> return error(start, start + 1, "unexpected character '$c'")
        }
    }
    out += Token(Tok.EOF, "", src.length, src.length)
    return out
}

/** A syntax error found by a parser; the parsers stop at the first one. */
internal class SyntaxException(val error: ParseError) : RuntimeException(error.message)

/** The token cursor under both recursive-descent parsers. Doc lines are skipped unless a parser asks for them. */
internal open class TokenCursor(source: String) {
    private val tokens = lex(source)
    protected var pos = 0

    /** The [k]-th token ahead, doc lines skipped; a lexing error is reported once the parser reaches it. */
    fun peek(k: Int = 0): Token {
        var i = pos
        var left = k
        while (true) {
            val t = tokens[i]
            if (t.kind == Tok.ERROR) throw SyntaxException(ParseError(t.loc, t.endLoc, t.value))
            if (t.kind != Tok.DOC && left-- == 0 || t.kind == Tok.EOF) return t
            i++
        }
    }

    fun next(): Token {
        val t = peek()
        while (tokens[pos] !== t) pos++
        if (t.kind != Tok.EOF) pos++
        return t
    }

    /** The doc lines right at the cursor, consumed. */
    fun docs(): List<Token> {
        val out = mutableListOf<Token>()
        while (tokens[pos].kind == Tok.DOC) out += tokens[pos++]
        return out
    }

    fun isPunct(p: String, k: Int = 0): Boolean = peek(k).let { it.kind == Tok.PUNCT && it.value == p }
    fun isWord(w: String, k: Int = 0): Boolean = peek(k).let { it.kind == Tok.IDENT && it.value == w }
    fun accept(p: String): Token? = if (isPunct(p)) next() else null
    fun expect(p: String, what: String = "'$p'"): Token = accept(p) ?: throw fail(peek(), "expected $what")
    fun ident(what: String): Token = if (peek().kind == Tok.IDENT) next() else throw fail(peek(), "expected $what")

    fun fail(t: Token, message: String): SyntaxException {
        val found = when (t.kind) {
            Tok.EOF -> "end of input"
            Tok.STRING -> "a string"
            Tok.SYMBOL -> "':${t.value}'"
            else -> "'${t.value}'"
        }
        return SyntaxException(ParseError(t.loc, t.endLoc, "$message, found $found"))
    }
}
