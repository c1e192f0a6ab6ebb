package xdcl.eval

/**
 * Renders an effective definition as source text plus a span map: the head, a space,
 * the record body and a trailing newline.
 */
object EffectiveViewRenderer {

    /**
     * The head is written as given, with no quoting; the body starts at indent 0.
     */
    fun render(
        definition: EffectiveDefinition,
        head: String = definition.rootName,
    ): RenderedEffectiveView {
        val out = Out()
        out.text(head)
        out.text(" ")
        writeRecordBody(out, definition.record, indent = 0)
        out.text("\n")
        return RenderedEffectiveView(out.sb.toString(), out.spans)
    }
}
