package xdcl.eval

/**
 * The rendered text of an effective definition, and for each rendered property the span of
 * its line in [text] with the property it shows.
 */
public data class RenderedEffectiveView(val text: String, val spans: List<ViewSpan>)

/** The text range [start]..[end] of [text][RenderedEffectiveView.text] that shows [property]. */
public data class ViewSpan(val start: Int, val end: Int, val property: EffectiveProperty)

/** The text being rendered and its spans. */
internal class Out {
    val sb: StringBuilder = StringBuilder()
    val spans: MutableList<ViewSpan> = ArrayList()

    fun text(s: String) {
        sb.append(s)
    }
}

// One indent step of the rendered config text.
private const val INDENT = "  "

/**
 * Writes `{`, one line per property (name and value) and per active extension (root name and
 * body), and the closing `}` at [indent].
 */
internal fun writeRecordBody(out: Out, record: EffectiveRecord, indent: Int) {
    val pad = INDENT.repeat(indent + 1)
    out.text("{\n")
    for (p in record.properties) {
        out.text(pad)
        val start = out.sb.length
        out.text(p.name + " ")
        writeValue(out, p.value, p.type, indent + 1)
        out.spans += ViewSpan(start, out.sb.length, p)
        out.text("\n")
    }
    for (e in record.extensions) {
        out.text(pad + e.rootName + " ")
        writeRecordBody(out, e.record, indent + 1)
        out.text("\n")
    }
    out.text(INDENT.repeat(indent) + "}")
}

/**
 * A record value under a union is written with its branch name as head, so the text reads back
 * to the same branch.
 */
private fun writeValue(out: Out, value: EffectiveValue, declared: ResolvedType, indent: Int) {
    when (value) {
        is EffectivePrimitive -> out.text(renderPrimitiveLiteral(value.value))
        is EffectiveRecord -> {
            val type = value.type
            if (declared !is ResolvedRecord && type is ResolvedRecord) out.text(type.qname.last + " ")
            writeRecordBody(out, value, indent)
        }
        is EffectiveList -> writeList(out, value.elements, value.type.element, indent)
        is EffectiveComposedList -> writeList(out, value.elements, value.type.element, indent)
        is EffectiveMap -> writeMap(out, value.entries.map { it.key to it.value }, value.type.value, indent)
        is EffectiveComposedMap -> writeMap(
            out, value.entries.map { it.key to ((it as? CleanMapEntry)?.value) }, value.type.value, indent,
        )
        is EffectiveDefaultsEntry -> {
            out.text(value.head.joinToString(" & ") { it.text } + " ")
            writeRecordBody(out, EffectiveRecord(value.properties, emptyList(), value.type, -1, -1, value.loc, value.endLoc), indent)
        }
        // A poisoned value has no value to show; its error is reported separately.
        else -> out.text("<conflict>")
    }
}

private fun writeList(out: Out, elements: List<EffectiveValue>, elementType: ResolvedType?, indent: Int) {
    out.text("[")
    elements.forEachIndexed { i, v ->
        if (i > 0) out.text(", ")
        writeValue(out, v, elementType ?: v.type, indent)
    }
    out.text("]")
}

// A null value stands for a poisoned map entry.
private fun writeMap(out: Out, entries: List<Pair<EffectiveValue, EffectiveValue?>>, valueType: ResolvedType?, indent: Int) {
    if (entries.isEmpty()) return out.text("[:]")
    out.text("[")
    entries.forEachIndexed { i, (k, v) ->
        if (i > 0) out.text(", ")
        writeValue(out, k, k.type, indent)
        out.text(": ")
        if (v == null) out.text("<conflict>") else writeValue(out, v, valueType ?: v.type, indent)
    }
    out.text("]")
}
