package ir.dortenia.game.profile

/**
 * Encodes/decodes a [Profile] to/from a single string.
 *
 * Format: `"<avatarId>\n<name>"` — newline separator, not a space, because the
 * name can contain spaces. Fields split on the *first* newline only, so a name
 * containing a newline can't corrupt the avatar field.
 */
object ProfileCodec {
    fun encode(p: Profile): String = "${p.avatarId}\n${p.name}"

    fun decode(text: String): Profile {
        val firstBreak = text.indexOf('\n')
        // With no newline there is no separator to split on, so even a numeric avatar id alone is
        // discarded in favour of defaults.
        if (firstBreak < 0) return Profile() // malformed/empty — fall back to defaults
        // Negative ids are clamped to 0, and a non-numeric one also reads as 0, so avatarId is
        // never below zero.
        val avatarId = text.substring(0, firstBreak).toIntOrNull()?.coerceAtLeast(0) ?: 0
        // A name that is only whitespace is replaced by the default; a non-blank name keeps any
        // surrounding spaces.
        val name = text.substring(firstBreak + 1).ifBlank { Profile.DEFAULT_NAME }
        return Profile(avatarId = avatarId, name = name)
    }
}
