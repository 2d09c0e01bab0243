package ir.dortenia.game.ads

/** How an interstitial presentation ended. */
enum class InterstitialOutcome {
    /**
     * Only Shown should be followed by InterstitialPacer.markShown, since it resets the frequency
     * and cooldown windows.
     */
    Shown,
    Unavailable,
    Failed,
}
