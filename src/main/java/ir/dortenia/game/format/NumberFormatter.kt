package ir.dortenia.game.format

import kotlin.math.roundToLong

/**
 * Number formatting with a chosen digit set, plus short tile labels (digits and a unit suffix).
 */
object NumberFormatter {

    /** Highest tier a tile label can reach. */
    private const val MAX_TIER = 6

    private val persianDigits = charArrayOf(
        '\u06f0', '\u06f1', '\u06f2', '\u06f3', '\u06f4',
        '\u06f5', '\u06f6', '\u06f7', '\u06f8', '\u06f9',
    )

    /** Lowercase tier letters: index 0 = one thousand, 1 = one million, 2 = one billion. */
    private val LOW_SUFFIXES = listOf("h", "m", "b")

    /** Formats [value] in full, with Persian or Latin digits as chosen by [locale]. */
    fun format(value: Long, locale: DigitLocale = DigitLocale.Persian): String {
        val s = value.toString()
        if (locale == DigitLocale.Latin) return s
        val builder = StringBuilder(s.length)
        for (c in s) {
            // Digits map by offset from '0' into the ten Persian glyphs; a minus sign passes
            // through unchanged.
            builder.append(if (c in '0'..'9') persianDigits[c - '0'] else c)
        }
        return builder.toString()
    }

    fun format(value: Int, locale: DigitLocale = DigitLocale.Persian): String =
        format(value.toLong(), locale)

    /** A tile value split into its digits and unit suffix; the unit is empty below 1,000. */
    data class TileLabel(val digits: String, val unit: String)

    /**
     * Below 1,000 the value prints in full. From 1,000 up it is divided by the largest power of
     * 1,000 not above it (up to [MAX_TIER]) and rounded to a whole number; a result that rounds up
     * to 1,000 moves on to the next tier.
     */
    fun tileLabel(value: Long, locale: DigitLocale = DigitLocale.Persian): TileLabel {
        if (value < 1_000) return TileLabel(format(value, locale), "")
        var tier = 0
        var base = 1L
        // Stops at MAX_TIER so base stays at most 10^18 and the next multiplication cannot
        // overflow a Long.
        while (tier < MAX_TIER) {
            val next = base * 1_000L
            if (value < next) break
            tier++
            base = next
        }
        val d = value.toDouble()
        var rounded = (d / base).roundToLong()
        // Rounding can reach the next tier: 999,600 divides to 999.6, rounds to 1,000, and is
        // relabelled as 1 million.
        if (rounded >= 1_000L && tier < MAX_TIER) {
            tier++
            rounded = (d / (base * 1_000L)).roundToLong()
        }
        return TileLabel(format(rounded, locale), suffixForTier(tier))
    }

    /**
     * The tier's unit letter: tiers 1-3 use [LOW_SUFFIXES]; higher tiers use capital letters
     * starting at `A`.
     */
    private fun suffixForTier(tier: Int): String {
        // Tier is at least 1 here because values below 1,000 return earlier; tier 4 maps to code
        // 65, the letter A.
        if (tier <= LOW_SUFFIXES.size) return LOW_SUFFIXES[tier - 1]
        return (tier - LOW_SUFFIXES.size + 64).toChar().toString()
    }

    /** The [tileLabel] digits followed by its unit, as one string. */
    fun formatTile(value: Long, locale: DigitLocale = DigitLocale.Persian): String =
        tileLabel(value, locale).let { it.digits + it.unit }
}
