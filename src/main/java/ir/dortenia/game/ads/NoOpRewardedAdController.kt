package ir.dortenia.game.ads

/**
 * The build-without-an-SDK implementation: nothing ever loads and presentation
 * always resolves `Unavailable`, never a phantom reward.
 */
class NoOpRewardedAdController : RewardedAdController {
    /**
     * Unsupported and never ready, so UI can hide rewarded offers instead of trying them.
     */
    override val isSupported: Boolean = false
    override val isReady: Boolean = false

    override fun preload() = Unit

    override fun show(placement: String, onOutcome: (RewardedOutcome) -> Unit) {
        // Callbacks fire synchronously, and never with Rewarded, so no coins are credited.
        onOutcome(RewardedOutcome.Unavailable)
    }
}
