package ir.dortenia.game.ads

/**
 * Rewarded-ad contract.
 *
 * For the interstitial use `InterstitialAdController` (separate contract).
 */
interface RewardedAdController {
    val isSupported: Boolean
    val isReady: Boolean

    /** Best-effort; call when a rewarded opportunity is likely (e.g. modal opens). */
    fun preload()
    /**
     * The result arrives through onOutcome as a RewardedOutcome.
     */
    fun show(placement: String, onOutcome: (RewardedOutcome) -> Unit)
}
