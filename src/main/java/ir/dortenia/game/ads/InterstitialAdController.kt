package ir.dortenia.game.ads

/**
 * Full-screen interstitial ad lifecycle.
 */
interface InterstitialAdController {
    val isReady: Boolean

    fun preload()

    /**
     * onDone receives the outcome; Unavailable and Failed both mean no ad was presented.
     */
    fun show(onDone: (InterstitialOutcome) -> Unit)
}
