package ir.dortenia.game.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import ir.tapsell.sdk.Tapsell
import ir.tapsell.sdk.TapsellAdRequestListener
import ir.tapsell.sdk.TapsellAdRequestOptions
import ir.tapsell.sdk.TapsellAdShowListener
import ir.tapsell.sdk.TapsellShowOptions

/**
 * Interstitial over the shared Tapsell SDK ([TapsellSdk]).
 *
 * پیش‌بارگذاری: one cached ad id. The controller asks early ([preload]) so an ad
 * may be ready when needed, and exposes [isReady] so no surface is shown unfilled.
 */
class TapsellInterstitialAdController(
    private val zoneId: String,
    private val activityProvider: () -> Activity?,
    private val enabled: () -> Boolean,
    /** Called when the ad opens. */
    private val onImpression: () -> Unit,
    /**
     * Called when an ad request fails; reported once until the next successful fill.
     */
    private val onNoFill: () -> Unit = {},
) : InterstitialAdController {

    override val isReady: Boolean get() = enabled() && cachedAdId != null

    // One cached ad id, valid until shown. Request coalescing.
    @Volatile private var cachedAdId: String? = null
    @Volatile private var requesting = false
    // Counts requests, so a watchdog clears the flag only for its own request.
    @Volatile private var requestSerial = 0

    override fun preload() {
        // Coalesces requests: no-op while disabled, while one is in flight, or while an ad is
        // cached.
        if (!enabled() || requesting || cachedAdId != null) return
        val activity = activityProvider() ?: return
        // Skip while the SDK is not initialized or still settling.
        if (!TapsellSdk.ensureInitialized(activity.application)) return
        // Returns without a request; only a later preload call retries.
        if (TapsellSdk.settling) return

        // Set before the async request so a second preload in the meantime returns early.
        requesting = true
        val request = ++requestSerial
        // Watchdog: clear the in-flight flag if no callback arrives and no newer request started.
        Handler(Looper.getMainLooper())
            .postDelayed({ if (requestSerial == request) requesting = false }, REQUEST_TIMEOUT_MS)

        // A throw from requestAd clears the flag, so a later preload can retry.
        activity.runOnUiThread {
            runCatching {
                Tapsell.requestAd(
                    activity,
                    zoneId,
                    TapsellAdRequestOptions(),
                    object : TapsellAdRequestListener() {
                        override fun onAdAvailable(adId: String) {
                            cachedAdId = adId
                            requesting = false
                            noFillReported = false
                        }

                        override fun onError(message: String) {
                            cachedAdId = null
                            requesting = false
                            Log.w(TAG, "interstitial request failed ($zoneId): $message")
                            // Report once until the next successful fill.
                            if (!noFillReported) {
                                noFillReported = true
                                onNoFill()
                            }
                        }
                    },
                )
            }.onFailure { error ->
                requesting = false
                Log.w(TAG, "interstitial requestAd threw", error)
            }
        }
    }

    // Re-armed on every successful fill; consulted only in onError.
    @Volatile private var noFillReported = false

    override fun show(onDone: (InterstitialOutcome) -> Unit) {
        // Read once so the check and the show use the same id.
        val adId = cachedAdId
        val activity = activityProvider()
        // Unavailable is reported at once, with no watchdog and no follow-up preload.
        if (!enabled() || adId == null || activity == null) {
            onDone(InterstitialOutcome.Unavailable)
            return
        }
        // One shot: this id is spent whether or not `onClosed` arrives.
        cachedAdId = null

        // Settle once: the watchdog and the SDK callbacks can both report a
        // terminal outcome; the UI contract is one.
        var settled = false
        fun settle(outcome: InterstitialOutcome) {
            if (settled) return
            settled = true
            // The caller gets the outcome before the next request starts; preload may still skip.
            onDone(outcome)
            // Ask for the next one immediately.
            preload()
        }

        // Watchdog: a show that neither closes nor fails still settles.
        Handler(Looper.getMainLooper())
            .postDelayed({ settle(InterstitialOutcome.Failed) }, SHOW_TIMEOUT_MS)

        activity.runOnUiThread {
            runCatching {
                Tapsell.showAd(
                    activity,
                    zoneId,
                    adId,
                    TapsellShowOptions().apply {
                        // Back stays enabled; immersive mode on.
                        setBackDisabled(false)
                        setImmersiveMode(true)
                    },
                    object : TapsellAdShowListener() {
                        // Not gated by settle, so an open after the watchdog fired still counts as
                        // an impression.
                        override fun onOpened() = onImpression()

                        // Closed, not rewarded: an interstitial has no reward.
                        override fun onClosed() = settle(InterstitialOutcome.Shown)

                        override fun onError(message: String) {
                            Log.w(TAG, "interstitial show error ($zoneId): $message")
                            settle(InterstitialOutcome.Failed)
                        }
                    },
                )
            }.onFailure { error ->
                Log.w(TAG, "interstitial showAd threw", error)
                // A throw from showAd settles as Failed instead of waiting 90 s for the watchdog.
                settle(InterstitialOutcome.Failed)
            }
        }
    }

    private companion object {
        const val TAG = "DorteniaAds"
        /**
         * 30 s after a request starts, the in-flight flag is cleared even if no callback came.
         */
        const val REQUEST_TIMEOUT_MS = 30_000L

        // Generous: a human taps the close button; this guards the never-callback case.
        const val SHOW_TIMEOUT_MS = 90_000L
    }
}
