package ir.dortenia.game.net

import ir.dortenia.game.ads.AdSettings
import ir.dortenia.game.ads.AdsConfigBackend
import ir.dortenia.game.shop.IapBackend
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * BackendSession — the single shared API layer.
 *
 * Owns device registration + access/refresh token lifecycle (obtained via
 * /v1/auth/device/register, refreshed via /v1/auth/refresh, persisted via SessionStore)
 * and exposes the backend capabilities the SDK modules consume through their
 * interfaces, kept in one place.
 *
 * Every authenticated call tries the current access token; on 401 it refreshes
 * once and retries. If refresh itself fails (or there is no refresh token) it
 * re-registers the device. Failure surfaces as null / false / a BatchOutcome.
 */
class BackendSession(
    private val store: SessionStore,
    private val appVersion: String,
    private val storeFlavor: String
) : WalletBackend,
    IapBackend,
    AnalyticsBackend,
    MessagesBackend,
    BugReportBackend,
    RewardsBackend,
    AdsConfigBackend {

    /** Fired with the server-authoritative no_ads entitlement whenever it is returned. */
    var onNoAds: ((Boolean) -> Unit)? = null

    private val base = System.getProperty("dortenia.backend.url", "https://api.gamebackend.example")

    /** Serialises access-token ensure/refresh so concurrent callers collapse to one flight. */
    private val tokenMutex = Mutex()

    // --- registration ---

    override suspend fun ensureRegistered(): Boolean = ensureToken(forceRefresh = false) != null

    // --- WalletBackend ---

    override suspend fun getWallet(): WalletState? {
        val resp = authed("/v1/sync/wallet", "GET", null) ?: return null
        val data = Wire.dataObject(resp) ?: return null
        val wallet = Wire.parseWalletState(data) ?: return null
        // Every wallet read pushes the server's no_ads value, so a revoked entitlement turns ads
        // back on.
        onNoAds?.invoke(wallet.noAds)
        return wallet
    }

    override suspend fun postWalletSync(
        baseSeq: Int,
        earnedDelta: Long,
        spentDelta: Long,
        idempotencyKey: String
    ): WalletSyncResult? {
        val resp = authed(
            "/v1/sync/wallet",
            "POST",
            Wire.walletSyncBody(baseSeq, earnedDelta, spentDelta, idempotencyKey)
        ) ?: return null
        val data = Wire.dataObject(resp) ?: return null
        val result = Wire.parseWalletSyncResult(data) ?: return null
        onNoAds?.invoke(result.noAds)
        return result
    }

    // --- IapBackend ---

    override suspend fun verifyPurchase(
        store: String,
        skuId: String,
        purchaseToken: String
    ): IapVerifyOutcome? {
        val resp = authed(
            "/v1/iap/verify",
            "POST",
            Wire.iapVerifyBody(store, skuId, purchaseToken)
        ) ?: return null
        val data = Wire.dataObject(resp) ?: return null
        val outcome = Wire.parseIapVerify(data) ?: return null
        // Apply the entitlement straight from the response.
        if (outcome.entitlement == "no_ads") onNoAds?.invoke(true)
        return outcome
    }

    // --- AnalyticsBackend (classify into a BatchOutcome) ---

    override suspend fun postAnalyticsBatch(bodyJson: String): BatchOutcome {
        // No token or no response counts as Retry, so an offline device keeps its batch.
        val status = authedStatus("/v1/analytics/batch", "POST", bodyJson)
            ?: return BatchOutcome.Retry
        if (status in 200..299) return BatchOutcome.Accepted
        // 401 here means the retry after refresh also failed, and 408 and 429 are temporary, so
        // these keep the batch for later instead of dropping it with other 4xx.
        if (status == 401 || status == 403 || status == 408 || status == 429) return BatchOutcome.Retry
        // Any other 4xx is Rejected; 5xx and unexpected codes are Retry.
        return if (status in 400..499) BatchOutcome.Rejected else BatchOutcome.Retry
    }

    // --- MessagesBackend ---

    override suspend fun fetchPopup(versionCode: Int, store: String, osVersion: Int): PopupData? {
        val query = "versionCode=$versionCode&store=$store&osVersion=$osVersion"
        // Unauthenticated GET.
        val resp = DorteniaHttp.request("$base/v1/messages?$query", "GET") ?: return null
        if (resp.status !in 200..299) return null
        val popup = PopupParser.parse(Wire.dataObject(resp.body)) ?: return null
        val img = popup.imageUrl
        // Relative image paths are resolved against the API host.
        val resolved = if (img != null && img.startsWith("/")) "$base$img" else img
        return popup.copy(imageUrl = resolved)
    }

    // --- BugReportBackend ---

    override suspend fun submitReport(bodyJson: String): Boolean {
        // Only a 2xx with a body counts as success; any other status gives false.
        val resp = authed("/v1/reports", "POST", bodyJson)
        return resp != null
    }

    // --- RewardsBackend ---

    override suspend fun reportUpdateVersion(versionCode: Int): UpdateRewardOutcome? {
        val resp = authed("/v1/rewards/update", "POST", Wire.updateRewardBody(versionCode)) ?: return null
        val data = Wire.dataObject(resp) ?: return null
        return Wire.parseUpdateReward(data)
    }

    // --- Catalog ---

    override suspend fun fetchCatalog(): List<CatalogSkuWire>? {
        val resp = DorteniaHttp.request("$base/v1/catalog", "GET") ?: return null
        if (resp.status !in 200..299) return null
        val data = Wire.dataObject(resp.body) ?: return null
        return Wire.parseCatalogSkus(data)
    }

    // --- AdsConfigBackend ---

    override suspend fun fetchAdsSettings(): AdSettings? {
        val resp = DorteniaHttp.request("$base/v1/config/ads", "GET") ?: return null
        if (resp.status !in 200..299) return null
        // Required fields throw (yielding null); optional ones fall back to defaults.
        val o = Wire.dataObject(resp.body) ?: return null
        // Any missing required key or wrong type throws inside runCatching, so the whole config
        // becomes null rather than partly filled.
        return runCatching {
            AdSettings(
                adsEnabled = o.getBoolean("adsEnabled"),
                bannerAdsEnabled = o.optBoolean("bannerAdsEnabled", false),
                rewardedAdsEnabled = o.getBoolean("rewardedAdsEnabled"),
                interstitialFrequency = o.getInt("interstitialFrequency"),
                minSecondsBetweenAds = o.getInt("minSecondsBetweenAds"),
                firstAdMinGamesPlayed = o.optInt("firstAdMinGamesPlayed", AdSettings().firstAdMinGamesPlayed),
                sessionGraceSeconds = o.optInt("sessionGraceSeconds", AdSettings().sessionGraceSeconds),
                maxInterstitialsPerHour = o.optInt("maxInterstitialsPerHour", AdSettings().maxInterstitialsPerHour),
                // Rewarded fields absent → 0.
                rewardedCoinsPerView = o.optInt("rewardedCoinsPerView", 0),
                rewardedDailyViews = o.optInt("rewardedDailyViews", 0),
            )
        }.getOrNull()
    }

    /**
     * The idempotency key lets the claim be sent again without granting the reward twice on the
     * server.
     */
    override suspend fun claimAdReward(idempotencyKey: String): AdRewardOutcome? {
        val resp = authed("/v1/rewards/ad", "POST", Wire.adRewardClaimBody(idempotencyKey)) ?: return null
        val data = Wire.dataObject(resp) ?: return null
        return Wire.parseAdReward(data)
    }

    // ---------------------------------------------------------------------
    // Token lifecycle
    // ---------------------------------------------------------------------

    /**
     * Returns a usable access token, forcing a fresh one when [forceRefresh] is set.
     * When no access token is stored (or on a forced refresh) it tries /v1/auth/refresh,
     * and falls back to (re)registration.
     */
    private suspend fun ensureToken(forceRefresh: Boolean): String? {
        // The fast path skips the lock when a token is stored; a forced refresh always takes the
        // lock and ignores the stored token.
        if (!forceRefresh) {
            store.accessToken()?.let { return it }
        }
        return tokenMutex.withLock {
            // The lock is re-checked because a coroutine that waited here may find a token already
            // saved by the one that held the lock, so only one refresh or register goes out per
            // burst.
            if (!forceRefresh) {
                // Another coroutine may have refreshed while we waited on the lock.
                store.accessToken()?.let { return@withLock it }
            }
            // A refresh that is missing, fails, returns non-2xx or cannot be parsed all fall
            // through to register().
            val refresh = store.refreshToken()
            if (refresh != null) {
                val resp = DorteniaHttp.request("$base/v1/auth/refresh", "POST", jsonBody = Wire.refreshBody(refresh))
                if (resp != null && resp.status in 200..299) {
                    val data = Wire.dataObject(resp.body)
                    val tokens = data?.let { Wire.parseTokenPair(it) }
                    if (tokens != null) {
                        // The new pair is saved before it is returned, so the next caller's fast
                        // path sees it.
                        store.saveTokens(tokens)
                        return@withLock tokens.accessToken
                    }
                }
            }
            // No refresh token, refresh rejected, or unparseable — re-register.
            register()
        }
    }

    /** POST /v1/auth/device/register with the device id; persists the new token pair. */
    private suspend fun register(): String? {
        val deviceId = store.deviceId()
        val resp = DorteniaHttp.request(
            url = "$base/v1/auth/device/register",
            method = "POST",
            jsonBody = Wire.deviceRegisterBody(deviceId, appVersion, storeFlavor)
        ) ?: return null
        // A non-2xx registration leaves the stored tokens untouched and returns null, so the
        // caller's request fails rather than proceeding unauthenticated.
        if (resp.status !in 200..299) return null
        val data = Wire.dataObject(resp.body) ?: return null
        val tokens = Wire.parseTokenPair(data) ?: return null
        store.saveTokens(tokens)
        return tokens.accessToken
    }

    /**
     * Authenticated request honouring one-shot 401 refresh + retry.
     * Returns the HTTP status (for analytics classification), or null when no token
     * or no response could be obtained.
     * The body is discarded — only the status matters for analytics.
     */
    private suspend fun authedStatus(path: String, method: String, body: String? = null): Int? {
        val token = ensureToken(false) ?: return null
        val first = DorteniaHttp.request("$base$path", method, token, body) ?: return null
        // Only a 401 triggers the single retry; a second 401 is returned as is, so a refresh that
        // the server still rejects never loops.
        if (first.status != 401) return first.status
        // Forcing a refresh bypasses the stored access token, which the 401 showed is no longer
        // accepted, and may fall back to registering the device again.
        val fresh = ensureToken(true) ?: return null
        val retry = DorteniaHttp.request("$base$path", method, fresh, body) ?: return null
        return retry.status
    }

    /**
     * Authenticated request that returns the success body, or null on offline /
     * non-2xx / missing token. Honours the one-shot 401 refresh + retry.
     */
    private suspend fun authed(path: String, method: String, body: String? = null): String? {
        val token = ensureToken(false) ?: return null
        val first = DorteniaHttp.request("$base$path", method, token, body) ?: return null
        // The request is sent again with the same body, so a retried wallet sync reuses its
        // idempotency key.
        val resp = if (first.status == 401) {
            val fresh = ensureToken(true) ?: return null
            DorteniaHttp.request("$base$path", method, fresh, body) ?: return null
        } else first
        // A 401 that persists after the retry, like any other non-2xx, yields null here.
        return if (resp.status in 200..299) resp.body else null
    }
}
