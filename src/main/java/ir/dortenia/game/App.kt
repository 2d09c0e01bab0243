/*
 * Wires the game's services as lazily built properties of the Application, sharing one
 * BackendSession and one SessionStore, and tracks the resumed Activity so ad controllers have
 * something to show ads on. At startup it fetches remote ad settings, seeds the no-ads flag from
 * local storage, lets the backend push later no-ads changes, and records a performance snapshot.
 * Whenever a default network becomes available, pending ad-reward claims are retried, and a wallet
 * sync is requested if the retry reports true. Ad configuration is recomputed on each read from
 * the last remote settings plus the no-ads flag, so the controllers, pacer and reward logic see
 * changes without being rebuilt.
 */
package ir.dortenia.game

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import ir.dortenia.game.ads.AdCoinRewards
import ir.dortenia.game.ads.AdConfig
import ir.dortenia.game.ads.AdSettings
import ir.dortenia.game.ads.InterstitialAdController
import ir.dortenia.game.ads.InterstitialPacer
import ir.dortenia.game.ads.PendingAdRewardStore
import ir.dortenia.game.ads.RewardedAdController
import ir.dortenia.game.ads.TapsellInterstitialAdController
import ir.dortenia.game.ads.TapsellRewardedAdController
import ir.dortenia.game.contracts.generated.ContractVersion
import ir.dortenia.game.net.Analytics
import ir.dortenia.game.net.AnalyticsQueueStore
import ir.dortenia.game.net.BackendSession
import ir.dortenia.game.net.DataStoreRoundStatsStore
import ir.dortenia.game.net.DefaultGameAnalytics
import ir.dortenia.game.net.EventMeta
import ir.dortenia.game.net.GameAnalytics
import ir.dortenia.game.net.MessageManager
import ir.dortenia.game.net.MessageStore
import ir.dortenia.game.net.SessionStore
import ir.dortenia.game.net.WalletSync
import ir.dortenia.game.net.WalletSyncStore
import ir.dortenia.game.shop.CatalogRepository
import ir.dortenia.game.shop.IapCoordinator
import ir.dortenia.game.shop.PendingIapStore
import ir.dortenia.game.sound.AndroidSoundController
import ir.dortenia.game.sound.SoundController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale
import java.util.TimeZone

/**
 * Process-level composition root. Owns the single source of truth for
 * "has the player bought no-ads" — [noAdsFlow] and the derived [adsSettings] both
 * read it live, never a cached snapshot. Seeded from the session store and updated
 * by the backend.
 */
class App : Application() {

    private val sessionStore: SessionStore by lazy { SessionStore(this) }

    @Volatile
    var currentActivity: Activity? = null
        private set

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only when the paused activity is still the tracked one, so a late pause
                // of an older activity does not wipe a newer activity that has already resumed.
                if (currentActivity === activity) {
                    currentActivity = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Remote ads config, refreshed once per launch.
        refreshAdsSettings()
        // Seed the no-ads flag from the local store; the backend updates it later.
        adsScope.launch { runCatching { setNoAds(sessionStore.noAds()) } }
        // Reading backend here forces the lazy BackendSession to be built during onCreate, before
        // any screen asks for it.
        backend.onNoAds = { setNoAds(it) }
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is never unregistered, so it runs for the whole process. Android also calls
        // onAvailable when the default network changes, which can repeat the retry several times
        // per launch.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                appScope.launch {
                    if (adCoinRewards.retryPendingClaims()) {
                        walletSync.requestSync()
                    }
                }
            }
        })
        // Asks for at most one record, the most recent exit of this package; on older SDKs or with
        // no record the value falls back to 0.
        val previousExitReason = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            activityManager.getHistoricalProcessExitReasons(packageName, 0, 1)
                .firstOrNull()
                ?.reason
                ?: 0
        } else {
            0
        }
        // Touching analytics here builds it lazily, including the deviceTier lookup and its own IO
        // scope.
        appScope.launch {
            analytics.track(
                "performance_snapshot",
                mapOf(
                    "startup_ms" to (SystemClock.elapsedRealtime() - processStartedAtMs),
                    "memory_class_mb" to (getSystemService(ACTIVITY_SERVICE) as ActivityManager).memoryClass,
                    "previous_exit_reason" to previousExitReason,
                ),
            )
        }
    }

    val backend: BackendSession by lazy {
        // The same version and store strings are repeated in EventMeta, CatalogRepository and
        // IapCoordinator, so changing one place leaves the others as they were.
        BackendSession(sessionStore, "0.1.13", "myket")
    }

    val walletSync: WalletSync by lazy {
        // WalletSyncStore receives WELCOME_GRANT_COINS; WalletSync gets its own supervised IO
        // scope rather than appScope.
        WalletSync(
            session = backend,
            store = WalletSyncStore(this, WELCOME_GRANT_COINS),
            deviceIdProvider = { sessionStore.deviceId() },
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
    }

    val analytics: Analytics by lazy {
        Analytics(
            backend = backend,
            queue = AnalyticsQueueStore(this),
            deviceIdProvider = { sessionStore.deviceId() },
            meta = EventMeta(
                storeFlavor = "myket",
                appVersion = "0.1.13",
                contractVersion = ContractVersion.SCHEMA,
                deviceTier = deviceTier(),
                locale = Locale.getDefault().toLanguageTag(),
            ),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
    }

    val gameAnalytics: GameAnalytics by lazy {
        DefaultGameAnalytics(
            analytics = analytics,
            store = DataStoreRoundStatsStore(this),
            // A single-threaded dispatcher keeps counter updates in order.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)),
        )
    }

    /**
     * Buckets the per-app heap limit in MB. For example, 64 gives "low", 96 and 128 give "mid",
     * and 192 gives "high". If the service is unavailable, the fallback of 128 reports "mid".
     */
    private fun deviceTier(): String {
        val manager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
        val memoryClass = manager?.memoryClass ?: 128
        return when {
            memoryClass < 96 -> "low"
            memoryClass < 192 -> "mid"
            else -> "high"
        }
    }

    val messages: MessageManager by lazy {
        // todayEpochDay shifts UTC millis by the current zone offset before dividing by a day's
        // millis. With a +3:30 offset (12,600,000 ms), 22:00 UTC becomes 01:30 the next local day,
        // so the day number is one higher than the UTC day.
        MessageManager(
            backend = backend,
            impressions = MessageStore(this),
            // Day number in the device's local time zone.
            todayEpochDay = {
                val nowMillis = System.currentTimeMillis()
                (nowMillis + TimeZone.getDefault().getOffset(nowMillis)) / 86_400_000L
            },
        )
    }

    val catalogRepository: CatalogRepository by lazy {
        CatalogRepository(backend = backend, storeWire = "myket")
    }

    val iapCoordinator: IapCoordinator by lazy {
        IapCoordinator(
            backend = backend,
            pending = PendingIapStore(this),
            storeWire = "myket",
        )
    }

    val sound: SoundController by lazy {
        AndroidSoundController(this)
    }

    /** Latest successfully fetched remote [AdSettings]; [AdSettings]'s own defaults
     * until the first fetch succeeds. Read through [adsSettings] so the no-ads flag
     * still takes effect on top of the remote value. */
    @Volatile
    private var remoteAdsSettings: AdSettings = AdSettings()

    /**
     * Starts false, so until the store read in onCreate finishes, adsSettings applies no no-ads
     * override.
     */
    private val _noAds = MutableStateFlow(false)
    val noAdsFlow: StateFlow<Boolean> = _noAds.asStateFlow()

    /**
     * A snapshot read; collect noAdsFlow to react to changes.
     */
    val noAds: Boolean get() = _noAds.value

    /**
     * The ads config in effect right now: the last fetched remote [AdSettings]
     * with the local no-ads flag applied (see [AdSettings.forEntitlements]).
     * Not cached, so every [noAdsFlow] change is visible on the next read.
     */
    val adsSettings: AdSettings get() = remoteAdsSettings.forEntitlements(_noAds.value)

    fun setNoAds(value: Boolean) {
        // The equality check stops repeated values, such as the store seed or a backend echo of
        // the same flag, from triggering another save.
        if (_noAds.value == value) return
        _noAds.value = value
        // Persist in the background; failures are ignored.
        adsScope.launch { runCatching { sessionStore.saveNoAds(value) } }
    }

    companion object {
        /**
         * Handed to WalletSyncStore when walletSync is first built.
         */
        const val WELCOME_GRANT_COINS = 100L
    }

    // Never cancelled: lives as long as the process.
    private val adsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Separate from adsScope but equally never cancelled; it carries the network retry and the
     * startup analytics event.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A property initializer, so it runs when the App object is constructed, before onCreate.
     * startup_ms therefore spans construction up to the moment the snapshot coroutine builds its
     * map.
     */
    private val processStartedAtMs = SystemClock.elapsedRealtime()

    /**
     * Fetches the remote ads settings into [adsSettings]; keeps the current value
     * when the fetch yields nothing.
     */
    fun refreshAdsSettings() {
        // A null fetch result leaves remoteAdsSettings unchanged, so a failed refresh keeps the
        // previous remote value or the defaults.
        adsScope.launch {
            backend.fetchAdsSettings()?.let { remoteAdsSettings = it }
        }
    }

    /**
     * enabled re-reads adsSettings on each call, so a no-ads change applies without rebuilding
     * the controller.
     */
    val rewardedAds: RewardedAdController by lazy {
        // Rewarded ads need both the global and the rewarded flag. No-fill events are always
        // tagged with the placement "request", while impressions carry the caller's placement.
        TapsellRewardedAdController(
            zoneId = AdConfig.REWARDED_ZONE_ID,
            activityProvider = { currentActivity },
            enabled = { adsSettings.adsEnabled && adsSettings.rewardedAdsEnabled },
            onImpression = { placement -> gameAnalytics.recordAdImpression("rewarded", placement) },
            onNoFill = { gameAnalytics.recordAdNoFill("rewarded", "request") },
        )
    }

    /**
     * Gated only on adsEnabled; impressions and no-fills are always reported under the placement
     * "game_over".
     */
    val interstitialAds: InterstitialAdController by lazy {
        TapsellInterstitialAdController(
            zoneId = AdConfig.INTERSTITIAL_ZONE_ID,
            activityProvider = { currentActivity },
            enabled = { adsSettings.adsEnabled },
            onImpression = { gameAnalytics.recordAdImpression("interstitial", "game_over") },
            onNoFill = { gameAnalytics.recordAdNoFill("interstitial", "game_over") },
        )
    }

    /**
     * Both inputs are lambdas, so pacing reads the current adsSettings on each decision.
     * elapsedRealtime is monotonic and unaffected by the user changing the wall clock.
     */
    val interstitialPacer: InterstitialPacer by lazy {
        InterstitialPacer(
            settings = { adsSettings },
            nowMs = { SystemClock.elapsedRealtime() },
        )
    }

    /**
     * Building this also builds rewardedAds, so the first network callback in onCreate is enough
     * to create the rewarded controller and the pending-reward store.
     */
    val adCoinRewards: AdCoinRewards by lazy {
        AdCoinRewards(
            rewardedAds = rewardedAds,
            backend = backend,
            store = PendingAdRewardStore(this),
            settings = { adsSettings },
        )
    }
}
