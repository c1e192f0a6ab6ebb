/*
 * Tests SourceMap's line and column lookup with locationPrefix, and the doc reference finder's
 * names, display text and spans.
 */
package xdcl.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextTest {
    @Test
    fun `source map resolves lines and columns of a multi-line document`() {
        val map = SourceMap("ab\ncd\n\nef")
        assertEquals(
            listOf(SourcePosition(1, 1), SourcePosition(2, 2), SourcePosition(3, 1), SourcePosition(4, 1), SourcePosition(4, 3)),
            listOf(0, 4, 6, 7, 9).map(map::resolve),
        )
        assertEquals("a.xdcl:2:2", locationPrefix("a.xdcl", map.resolve(4)))
        // -1 is clamped to offset 0.
        assertEquals(SourcePosition(1, 1), map.resolve(-1))
    }

    @Test
    fun `doc reference sites are found with their display text`() {
        // `[x y]` and `[]` give no site, while `[[Baz]` still yields Baz.
        val text = "See [Foo] or [the bar][a.Bar]; not [x y], [] or [[Baz]."
        val sites = findDocReferenceSites(text)
        assertEquals(listOf("Foo", "a.Bar", "Baz"), sites.map { it.name })
        assertEquals(listOf("Foo", "the bar", "Baz"), sites.map { it.displayIn(text) })
        assertEquals("[the bar][a.Bar]", text.substring(sites[1].start, sites[1].end))
    }
}
