package ir.dortenia.game.settings

/**
 * Plain `0 1 0 1` encoding. `reduceMotion` is appended at the end so the
 * first three fields keep their original positions. [decode] handles both
 * the legacy three-field format and the four-field format.
 */
object AppSettingsCodec {
    /**
     * Field order is the wire format: music, sound, haptics, reduceMotion. New fields must go at
     * the end so older three-field values still decode.
     */
    fun encode(s: AppSettings): String =
        listOf(bit(s.music), bit(s.sound), bit(s.haptics), bit(s.reduceMotion))
            .joinToString(" ")

    /** Never throws. Input with an unexpected field count falls back to the
     *  field defaults. */
    fun decode(text: String): AppSettings {
        // Splits on a single space only, so "1  0 1" yields an empty field and a count of four;
        // empty input yields one field and falls to defaults.
        val f = text.trim().split(" ")
        return when (f.size) {
            // Any token other than exactly "1" reads as false, e.g. "1 0 x 1" gives music on,
            // sound off, haptics off, reduceMotion on.
            4 -> AppSettings(
                music = f[0] == "1",
                sound = f[1] == "1",
                haptics = f[2] == "1",
                reduceMotion = f[3] == "1",
            )
            // A three-field value carries no reduceMotion, so it takes the off default.
            3 -> AppSettings( // legacy three-field value
                music = f[0] == "1",
                sound = f[1] == "1",
                haptics = f[2] == "1",
                reduceMotion = false,
            )
            else -> AppSettings()
        }
    }

    private fun bit(b: Boolean) = if (b) "1" else "0"
}
