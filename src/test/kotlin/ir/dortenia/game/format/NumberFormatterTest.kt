/*
 * Pins the formatter's output: full numbers in Persian digits with an ASCII minus sign, 512 left
 * whole, and larger tiles shortened to a digit and a suffix, with 999,600 rounding up.
 */
package ir.dortenia.game.format

import org.junit.Assert.assertEquals
import org.junit.Test

class NumberFormatterTest {
    @Test
    fun numbersUsePersianDigitsAndTilesShorten() {
        assertEquals("۱۲۳۴۵۶۷۸۹۰", NumberFormatter.format(1234567890L))
        assertEquals("-۵", NumberFormatter.format(-5))
        assertEquals("۵۱۲", NumberFormatter.formatTile(512L))
        assertEquals("۲h", NumberFormatter.formatTile(2048L))
        assertEquals("۱m", NumberFormatter.formatTile(999_600L))
        assertEquals("۴A", NumberFormatter.formatTile(4_000_000_000_000L))
    }
}
