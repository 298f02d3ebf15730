/*
 * Pins down what LabelParser.parse pulls from scanned label text, and how trimNum prints whole and
 * fractional numbers.
 */
package ru.talterix.parts

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.talterix.parts.data.LabelParser

class LabelParserTest {
    @Test fun fieldsAfterHeaderWithGsAndRs() {
        // Only the 1P field becomes the mpn; the plain P12345 field is skipped.
        assertEquals(LabelParser.Parsed("LM317T", 100.0),
            LabelParser.parse("[)>\u001E06\u001DP12345\u001D1PLM317T\u001DQ100\u001E\u0004"))
    }

    @Test fun singleFieldCounts() {
        assertEquals(LabelParser.Parsed("LM317T", null), LabelParser.parse("1PLM317T"))
        assertEquals(LabelParser.Parsed(null, 100.0), LabelParser.parse("Q100"))
    }

    @Test fun plainCodeGivesNeither() {
        assertEquals(LabelParser.Parsed(null, null), LabelParser.parse("4600000000017"))
        // A Q with no digits after it gives no quantity.
        assertEquals(LabelParser.Parsed(null, null), LabelParser.parse("QWERTY"))
    }

    @Test fun trimNumDropsUselessZero() {
        assertEquals("5", LabelParser.trimNum(5.0))
        assertEquals("1.5", LabelParser.trimNum(1.5))
    }
}
