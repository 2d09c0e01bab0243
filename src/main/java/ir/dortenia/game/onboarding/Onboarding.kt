package ir.dortenia.game.onboarding

/**
 * Pure rule for the onboarding gate: whether the player has already seen
 * onboarding, derived from the persisted flag.
 */
object Onboarding {
    /** True once the player has finished (or skipped past) onboarding at least once. */
    const val SEEN: Boolean = true
    /**
     * The flag is a plain Boolean, so these constants only name the two states for readability at
     * call sites.
     */
    const val NOT_SEEN: Boolean = false

    /** A missing/never-persisted flag reads as [NOT_SEEN], so a fresh install shows onboarding once. */
    fun seenFrom(saved: Boolean?): Boolean = saved ?: NOT_SEEN
}
