package ir.dortenia.game.ads

/** How one watch-an-ad-for-coins attempt ([AdCoinRewards.watchAndClaim]) ended. */
enum class AdCoinResult {
    /** Watched and credited by the backend; the amount is [AdCoinRewards.lastCoins]. */
    Granted,

    /** Today's rewarded views are used up. */
    CapReached,

    /** The video was closed before the reward. */
    Dismissed,

    /** No video could be loaded or shown. */
    NoAd,

    /** Watched, but the backend has not answered yet; the claim is retried later. */
    Pending,

    /** Rewarded ads are switched off by the ads config. */
    Disabled,
}
