package ir.dortenia.game.ads

import ir.dortenia.game.net.AdRewardOutcome
import ir.dortenia.game.net.RewardsBackend
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The watch-an-ad-for-coins offer: shows a rewarded video, then claims its coins from the
 * backend under a fresh idempotency key. The key stays in [store] until the backend answers, so
 * an offline claim is retried later ([retryPendingClaims]) without granting twice. The backend
 * credits the coins; the caller pulls them in with a wallet sync.
 */
class AdCoinRewards(
    private val rewardedAds: RewardedAdController,
    private val backend: RewardsBackend,
    private val store: PendingAdClaims,
    private val settings: () -> AdSettings,
    /** Day number in the device's local time zone; the daily count rolls over with it. */
    private val todayEpochDay: () -> Long = {
        val nowMillis = System.currentTimeMillis()
        (nowMillis + TimeZone.getDefault().getOffset(nowMillis)) / 86_400_000L
    },
) {
    /** Remaining views as last reported by the backend, and the day it was reported. */
    @Volatile private var serverRemaining: Int? = null
    @Volatile private var serverRemainingDay: Long = -1L

    /** Coins of the last grant from [watchAndClaim]. */
    @Volatile var lastCoins: Int = 0
        private set

    /** Rewarded ads are on in the ads config. */
    private val enabled: Boolean
        get() = settings().let { it.adsEnabled && it.rewardedAdsEnabled }

    /** Coins one watched video earns. */
    val coinsPerView: Int get() = settings().rewardedCoinsPerView

    /** Views left today: the backend's last count for today, never above the configured cap. */
    val remainingToday: Int
        get() {
            val cap = settings().rewardedDailyViews
            val known = serverRemaining?.takeIf { serverRemainingDay == todayEpochDay() }
            return (known?.coerceAtMost(cap) ?: cap).coerceAtLeast(0)
        }

    /** There is an offer to show: rewarded ads on and supported, coins to earn, views left. */
    val available: Boolean
        get() = enabled && rewardedAds.isSupported && coinsPerView > 0 && remainingToday > 0

    /** A video is loaded and can be shown at once. */
    val warm: Boolean get() = rewardedAds.isReady

    /** Starts loading a video while the offer is on. */
    fun preload() {
        if (enabled) rewardedAds.preload()
    }

    /** Shows a rewarded video for [placement] and claims its coins. */
    suspend fun watchAndClaim(placement: String): AdCoinResult {
        if (!enabled) return AdCoinResult.Disabled
        if (remainingToday <= 0) return AdCoinResult.CapReached
        val outcome = suspendCancellableCoroutine { cont ->
            rewardedAds.show(placement) { if (cont.isActive) cont.resume(it) }
        }
        when (outcome) {
            RewardedOutcome.Rewarded -> Unit
            RewardedOutcome.Dismissed -> return AdCoinResult.Dismissed
            RewardedOutcome.Unavailable, RewardedOutcome.Failed -> return AdCoinResult.NoAd
        }
        // Stored before the claim, so a claim the backend never answers is retried with this key.
        val key = UUID.randomUUID().toString()
        store.add(key)
        val claim = claim(key) ?: return AdCoinResult.Pending
        if (!claim.granted) return AdCoinResult.CapReached
        lastCoins = claim.coins
        return AdCoinResult.Granted
    }

    /**
     * Claims every stored key again. True when any of them was granted, so the caller syncs the
     * wallet.
     */
    suspend fun retryPendingClaims(): Boolean {
        var granted = false
        for (key in store.all()) {
            if (claim(key)?.granted == true) granted = true
        }
        return granted
    }

    /** One claim; the key is dropped once the backend answers, and kept when it does not. */
    private suspend fun claim(key: String): AdRewardOutcome? {
        val outcome = backend.claimAdReward(key) ?: return null
        store.remove(key)
        serverRemaining = outcome.remainingToday
        serverRemainingDay = todayEpochDay()
        return outcome
    }
}
