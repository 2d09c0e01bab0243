package ir.dortenia.game.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import ir.tapsell.sdk.Tapsell
import ir.tapsell.sdk.TapsellAd
import ir.tapsell.sdk.TapsellAdRequestListener
import ir.tapsell.sdk.TapsellAdRequestOptions
import ir.tapsell.sdk.TapsellAdShowListener
import ir.tapsell.sdk.TapsellShowOptions
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Rewarded ads through the Tapsell SDK. Requests and shows are run on the UI thread of the Activity
 * supplied by [activityProvider], and `TapsellShowOptions.setShowDialog(true)` lets the SDK present
 * its own ad dialog from that Activity context.
 */
class TapsellRewardedAdController(
    private val zoneId: String,
    private val activityProvider: () -> Activity?,  // to call tapsell from the UI thread and get its dialog attached
    private val enabled: () -> Boolean,              // read live on every check
    private val onImpression: (String) -> Unit,      // fired when the SDK opens an ad
    // Fired once when a request for this zone comes back with no ad. Re-armed after each fill.
    private val onNoFill: () -> Unit = {},
) : RewardedAdController {

    // The currently preloaded ad id that hasn't been shown yet.
    @Volatile private var adId: String? = null
    // Guards onNoFill so a run of empty requests reports once; cleared whenever a request fills.
    @Volatile private var noFillReported = false

    // True while a request is in flight, so repeated preload() calls don't pile up duplicate requests.
    // Reset on every outcome, including a timeout.
    @Volatile private var requesting = false

    // What this zone actually serves, learned from onAdAvailable's TapsellAd; null until known. A zone
    // that doesn't serve rewarded ads is treated as unsupported, so the offer is hidden.
    @Volatile private var zoneServesRewarded: Boolean? = null

    // An unknown zone type (null) still counts as usable; only a confirmed non-rewarded zone
    // disables the controller.
    private fun usable() = enabled() && zoneServesRewarded != false
    override val isSupported: Boolean get() = usable()   // can ever fill, even if not loaded yet
    // Also require an actual preloaded ad; show() below consumes adId.
    override val isReady: Boolean get() = usable() && adId != null

    override fun preload() {
        // An in-flight on-demand request from show() also sets requesting, so preload() waits for
        // it instead of racing it.
        if (!usable() || requesting || adId != null) return  // already loaded or in flight: don't burn another request
        val act = activityProvider() ?: return
        // Skip while the SDK is still settling after initialization; a later preload() tries again.
        if (!TapsellSdk.ensureInitialized(act.application) || TapsellSdk.settling) return
        requesting = true
        // On a null result adId is cleared too, so isReady() stays false after a timeout or error.
        requestOnce(act) { id ->
            requesting = false
            if (id != null) { adId = id; noFillReported = false } else {
                adId = null
                // Report a no-fill only once until the next fill.
                if (!noFillReported) {
                    noFillReported = true
                    onNoFill()
                }
            }
        }
    }

    /**
     * One `Tapsell.requestAd`, bounded to [REQUEST_TIMEOUT_MS]. [onResult] fires exactly once with the
     * ad id, or null on error or timeout; every completion path goes through one guard so a timeout
     * firing just before a slow success can never deliver twice.
     */
    private fun requestOnce(act: Activity, onResult: (String?) -> Unit) {
        // Shared by the timeout, the fill, the error and the catch paths. Only the first to call
        // finish reaches onResult.
        val settled = AtomicBoolean(false)
        fun finish(id: String?) {
            if (settled.compareAndSet(false, true)) onResult(id)
        }
        // The timeout is posted before the request starts, so it also covers a request that never
        // calls back. When it fires after a fill, the compareAndSet makes it a no-op.
        Handler(Looper.getMainLooper()).postDelayed({ finish(null) }, REQUEST_TIMEOUT_MS)
        act.runOnUiThread {
            try {
                Tapsell.requestAd(
                    act,
                    zoneId,
                    TapsellAdRequestOptions(),
                    object : TapsellAdRequestListener() {
                        override fun onAdAvailable(adId: String) = finish(adId)
                        // This overload only records the zone type and never calls finish.
                        // Delivery comes from the String overload, onError, or the timeout.
                        override fun onAdAvailable(ad: TapsellAd) {
                            val rewarded = ad.isRewardedAd
                            // Once false, usable() turns false, and isSupported(), preload() and
                            // show() all stop working for this zone.
                            zoneServesRewarded = rewarded
                            if (!rewarded) Log.w(TAG, "zone $zoneId does NOT serve rewarded ads " +
                                "(rewarded=$rewarded video=${ad.isVideoAd} banner=${ad.isBannerAd}). " +
                                "onRewarded can never fire, so no watch can ever be paid — HIDING the " +
                                "offer. Fix the zone type to rewarded video in the Tapsell dashboard.")
                        }
                        override fun onError(message: String) { Log.w(TAG, "rewarded request failed ($zoneId): $message"); finish(null) }
                    },
                )
            } catch (t: Throwable) { Log.w(TAG, "rewarded requestAd threw", t); finish(null) }
        }
    }

    override fun show(placement: String, onOutcome: (RewardedOutcome) -> Unit) {
        val act = activityProvider()
        if (!usable() || act == null) { onOutcome(RewardedOutcome.Unavailable); return }
        val loaded = adId
        if (loaded != null) {
            // Cleared before showing so the same ad id is never shown twice and isReady() reports
            // false during the show.
            adId = null
            showLoaded(act, loaded, placement, onOutcome)
            return
        }
        // No preloaded ad: request one now, with a single delayed retry on a miss.
        if (!TapsellSdk.ensureInitialized(act.application)) { onOutcome(RewardedOutcome.Unavailable); return }

        // Blocks preload() from starting a parallel request while this on-demand request and its
        // retry run.
        requesting = true

        // Guards onOutcome across both attempts, so the caller hears exactly one result from this
        // call.
        val done = AtomicBoolean(false)

        fun attempt(allowRetry: Boolean) {
            requestOnce(act) { id ->
                if (id != null) {
                    requesting = false
                    noFillReported = false
                    // False only when an outcome was already reported for this call. The fill is
                    // then stored instead of being shown unasked.
                    if (done.compareAndSet(false, true)) {
                        showLoaded(act, id, placement, onOutcome)
                    } else {
                        // The outcome was already reported; keep the late fill for the next show.
                        adId = id
                    }
                } else if (allowRetry) {
                    // The first miss waits RETRY_DELAY_MS and tries once more. The caller's
                    // outcome waits for the second attempt, so it can come up to about 15.4 s
                    // later with two timeouts.
                    Handler(Looper.getMainLooper()).postDelayed({
                        attempt(allowRetry = false)
                    }, RETRY_DELAY_MS)
                } else {
                    // Cleared only after the final attempt, so preload() stays blocked across the
                    // retry gap.
                    requesting = false
                    // Report a no-fill only once until the next fill.
                    if (!noFillReported) {
                        noFillReported = true
                        onNoFill()
                    }
                    if (done.compareAndSet(false, true)) {
                        onOutcome(RewardedOutcome.Unavailable)
                    }
                }
            }
        }

        // Wait out the SDK's settle window after initialization before the first attempt.
        val settleRemaining = TapsellSdk.settleRemainingMs
        // Example: 400 ms left in the settle window gives a first attempt 500 ms from now.
        if (settleRemaining > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                attempt(allowRetry = true)
            }, settleRemaining + SETTLE_MARGIN_MS)
        } else {
            attempt(allowRetry = true)
        }
    }

    /** Present a loaded ad and translate Tapsell's reward callback into an outcome. */
    private fun showLoaded(
        act: Activity,
        id: String,
        placement: String,
        onOutcome: (RewardedOutcome) -> Unit,
    ) {
        // rewarded outlives settle(): onClosed and the grace check both read it after a reward may
        // already have been paid.
        var rewarded = false
        // Also stops the SHOW_TIMEOUT_MS callback from reporting Failed after a real outcome.
        var settled = false
        // `settle` fires exactly once; SHOW_TIMEOUT_MS bounds the wait if the SDK never reports back.
        fun settle(outcome: RewardedOutcome) {
            if (settled) return
            settled = true
            onOutcome(outcome)
            // adId was cleared before the show, so this preload can issue a fresh request unless
            // one is already in flight.
            preload()   // warm the next one
        }
        // The timeout is not cancelled. After an earlier settle it only hits the settled guard.
        Handler(Looper.getMainLooper()).postDelayed(
            { settle(RewardedOutcome.Failed) }, SHOW_TIMEOUT_MS
        )
        act.runOnUiThread {
            try {
                val opts = TapsellShowOptions().apply {
                    // Back is left enabled. A back-out then arrives as onClosed without a
                    // completed reward and ends as Dismissed.
                    setBackDisabled(false)
                    setImmersiveMode(true)
                    setShowDialog(true)   // Tapsell renders its own dialog from this activity context
                }
                Tapsell.showAd(
                    act, zoneId, id, opts,
                    object : TapsellAdShowListener() {
                        override fun onOpened() { Log.i(TAG, "SHOW onOpened ($placement)"); onImpression(placement) }
                        override fun onAdClicked() { Log.i(TAG, "SHOW onAdClicked ($placement)") }
                        // A completed watch is remembered (for onClosed) and paid right away.
                        override fun onRewarded(completed: Boolean) {
                            Log.i(TAG, "SHOW onRewarded(completed=$completed) ($placement)")
                            if (completed) {
                                rewarded = true
                                settle(RewardedOutcome.Rewarded)
                            }
                        }
                        override fun onClosed() {
                            Log.i(TAG, "SHOW onClosed (rewardedFlag=$rewarded) ($placement)")
                            // A reward may already have been settled in onRewarded; this call is
                            // then a no-op.
                            if (rewarded) { settle(RewardedOutcome.Rewarded); return }
                            // Give a late onRewarded a short grace window before ruling Dismissed.
                            Handler(Looper.getMainLooper()).postDelayed({
                                // rewarded is read again when the grace window ends, so an
                                // onRewarded(true) arriving within REWARD_GRACE_MS of the close
                                // still pays.
                                settle(if (rewarded) RewardedOutcome.Rewarded else RewardedOutcome.Dismissed)
                            }, REWARD_GRACE_MS)
                        }
                        override fun onError(message: String) {
                            Log.w(TAG, "rewarded show error ($zoneId): $message"); settle(RewardedOutcome.Failed)
                        }
                    },
                )
            } catch (t: Throwable) {
                Log.w(TAG, "rewarded showAd threw", t); settle(RewardedOutcome.Failed)
            }
        }
    }

    private companion object {
        const val TAG = "DorteniaAds"
        /** A fill request that hasn't answered by now is treated as a no-fill. */
        const val REQUEST_TIMEOUT_MS = 7_000L
        /** Gap before the one automatic retry. */
        const val RETRY_DELAY_MS = 1_200L
        /** Grace window onClosed waits for a late onRewarded. */
        const val REWARD_GRACE_MS = 1_000L
        /** Max time to wait for the SDK to finish a show. */
        const val SHOW_TIMEOUT_MS = 180_000L
        /** Margin past the settle window before a deferred attempt fires. */
        const val SETTLE_MARGIN_MS = 100L
    }
}
