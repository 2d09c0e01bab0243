package ir.dortenia.game.profile

/**
 * The player's lightweight local profile: which avatar they chose and the
 * display name they entered.
 *
 * Plain data class, no Android types — persistence goes through [ProfileCodec].
 */
data class Profile(
    /** Id of the chosen avatar. */
    val avatarId: Int = 0,
    /** Display name; [DEFAULT_NAME] by default. */
    val name: String = DEFAULT_NAME,
) {
    /**
     * DEFAULT_NAME is also used by ProfileCodec.decode as the fallback for a blank name, so
     * changing it alters how existing blank entries decode.
     */
    companion object {
        const val DEFAULT_NAME: String = "\u0628\u0627\u0632\u06cc\u06a9\u0646"
    }
}
