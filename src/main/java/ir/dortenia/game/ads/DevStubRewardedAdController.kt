package ir.dortenia.game.ads

/**
 * Stand-in that always "grants". Lets the rewarded flow be exercised
 * end-to-end without a real ad SDK.
 */
class DevStubRewardedAdController : RewardedAdController {
    /**
     * Reporting supported and ready lets callers take the show path immediately, with no preload
     * wait.
     */
    override val isSupported: Boolean = true
    override val isReady: Boolean = true

    override fun preload() = Unit

    override fun show(placement: String, onOutcome: (RewardedOutcome) -> Unit) {
        // The reward callback runs synchronously inside show, before show returns.
        onOutcome(RewardedOutcome.Rewarded)
    }
}
