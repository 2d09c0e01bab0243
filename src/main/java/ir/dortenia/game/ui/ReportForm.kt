package ir.dortenia.game.ui

/**
 * State for the report screen.
 *
 * @property message What the player has typed.
 * @property state The submission lifecycle.
 */
data class ReportForm(
    val message: String,
    val state: SubmitState,
) {
    /** Characters left under the cap — shown as the counter once it gets close. */
    val remaining: Int
        get() = (MAX_MESSAGE - message.length).coerceAtLeast(0)

    /** The submit button is enabled when there is something to send and nothing already in flight. */
    val canSubmit: Boolean
        get() = message.isNotBlank() && state != SubmitState.Submitting

    /** Only show the character counter once the player is within reach of the cap. */
    val showsRemaining: Boolean
        get() = remaining <= REMAINING_WARN_AT

    /**
     * The companion holds both caps; remaining is floored at zero, so with the counter threshold
     * at 200 the counter appears from 1,800 typed characters, e.g. 1,850 typed leaves 150.
     */
    companion object {
        /** Longest message the player can type. */
        const val MAX_MESSAGE = 2_000

        /** Show the counter when at most this many characters remain. */
        const val REMAINING_WARN_AT = 200

        /** Clamp typed input to the cap so the field can never exceed it. */
        fun clamp(typed: String): String =
            if (typed.length <= MAX_MESSAGE) typed else typed.take(MAX_MESSAGE)
    }
}
