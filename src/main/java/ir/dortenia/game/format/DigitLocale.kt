package ir.dortenia.game.format

/**
 * The digit-glyph set a number is rendered with.
 */
enum class DigitLocale {
    /** Render digits 0-9 as Persian numerals: ۰ - ۹. */
    Persian,

    /** Render digits as the plain ASCII output of `Long.toString()`. */
    Latin,
}
