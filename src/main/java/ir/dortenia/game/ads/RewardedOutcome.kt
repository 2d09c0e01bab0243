package ir.dortenia.game.ads

/** Terminal outcome of a rewarded offer, surfaced to the UI. */
enum class RewardedOutcome {
    /** Watched through and credited. */
    Rewarded,

    /** Dismissed without credit. */
    Dismissed,

    /** Ads disabled, unsupported or not available. */
    Unavailable,

    /** Request or show error. */
    Failed,
}
