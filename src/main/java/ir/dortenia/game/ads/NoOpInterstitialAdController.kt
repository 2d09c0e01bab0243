package ir.dortenia.game.ads

/** Fallback that never has an interstitial to show. */
object NoOpInterstitialAdController : InterstitialAdController {
    override val isReady: Boolean = false

    override fun preload() = Unit

    override fun show(onDone: (InterstitialOutcome) -> Unit) {
        // Resolves immediately and synchronously, so callers never wait for an ad.
        onDone(InterstitialOutcome.Unavailable)
    }
}
