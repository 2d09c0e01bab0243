// Stand-in for the Dortenia game backend: a plain in-memory HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver), not the real server. It serves the twelve endpoints the app calls,
// wraps every answer in {"data": …}, answers 401 for unknown or expired tokens, keeps one player
// and wallet per device id (new wallets hold 100 coins), applies each wallet sync key once, adds
// ad and update rewards to the wallet, answers every purchase verify "rejected" and keeps the
// analytics events and bug reports it receives. Ads config, catalog and launch popup come from
// the defaults below or from a small JSON file given at start:
//   {"ads": {…fields over the defaults…}, "catalog": [sku, …], "popup": {…}, "updateRewardCoins": 50}
// Start from the command line: `java … stub.backend.BackendStub [port [config.json]]`.
package stub.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStub private constructor(config: JSONObject, port: Int, private val verbose: Boolean) {

    /** A player's wallet as the server holds it. */
    data class Wallet(
        val playerId: String,
        val deviceId: String,
        val balance: Long,
        val syncSeq: Int,
        val noAds: Boolean,
    )

    private class Player(val id: String, val deviceId: String) {
        var balance = NEW_WALLET_COINS
        var syncSeq = 0
        var updatedAt: String = Instant.now().toString()
        var noAds = false
        /** Wallet sync results by idempotency key. */
        val walletSyncs = mutableMapOf<String, JSONObject>()
        /** Ad reward answers by idempotency key. */
        val adClaims = mutableMapOf<String, JSONObject>()
        /** Granted ad rewards per day. */
        val adViews = mutableMapOf<LocalDate, Int>()
        /** Highest version code reported; null before the first report. */
        var highestVersion: Int? = null
        val updateRewarded = mutableSetOf<Int>()

        fun change(delta: Long) {
            balance += delta
            syncSeq++
            updatedAt = Instant.now().toString()
        }
    }

    private class Token(val player: Player, val expiresAtMs: Long)

    private class Reply(val status: Int, val json: JSONObject)

    private val lock = Any()
    private val players = mutableMapOf<String, Player>()          // by device id
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Player>()
    private val events = mutableListOf<JSONObject>()
    private val eventIds = mutableSetOf<String>()
    private val bugReports = mutableListOf<JSONObject>()
    private val log = mutableListOf<String>()

    private val ads: JSONObject = defaultAds().also { d ->
        config.optJSONObject("ads")?.let { o -> for (k in o.keys()) d.put(k, o.get(k)) }
    }
    private val catalog: JSONArray = config.optJSONArray("catalog") ?: defaultCatalog()
    private val popup: JSONObject? = config.optJSONObject("popup")
    private val updateRewardCoins: Int = config.optInt("updateRewardCoins", 50)

    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "backend-stub").apply { isDaemon = true }
    }
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { ex -> handle(ex) }
            executor = this@BackendStub.executor
            start()
        }

    val port: Int get() = server.address.port

    /** Where the app should send its requests, e.g. `http://127.0.0.1:8787`. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Analytics events received (each once, by `event_id`), oldest first. */
    fun analyticsEvents(): List<JSONObject> = synchronized(lock) { events.map { JSONObject(it.toString()) } }

    /** Bug report bodies received, oldest first. */
    fun reports(): List<JSONObject> = synchronized(lock) { bugReports.map { JSONObject(it.toString()) } }

    fun wallets(): List<Wallet> = synchronized(lock) { players.values.map { it.toWallet() } }

    fun wallet(deviceId: String): Wallet? = synchronized(lock) { players[deviceId]?.toWallet() }

    /** One line per request handled: `METHOD path status`. */
    fun requests(): List<String> = synchronized(lock) { log.toList() }

    /** Lets every access token expire, as time would; the next authed call gets 401. */
    fun expireAccessTokens() = synchronized(lock) { accessTokens.clear() }

    /** Revokes every refresh token; the next refresh gets 401 and the device registers again. */
    fun revokeRefreshTokens() = synchronized(lock) { refreshTokens.clear() }

    private fun Player.toWallet() = Wallet(id, deviceId, balance, syncSeq, noAds)

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val reply = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(lock) { route(method, path, bearer, body) }
        } catch (e: JSONException) {
            error(400, "bad request: ${e.message}")
        } catch (e: Exception) {
            error(500, "${e.javaClass.simpleName}: ${e.message}")
        }
        synchronized(lock) { log += "$method $path ${reply.status}" }
        if (verbose) println("$method ${ex.requestURI} -> ${reply.status}")
        val bytes = reply.json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, bearer: String?, body: String): Reply {
        when ("$method $path") {
            "POST /v1/auth/device/register" -> return register(JSONObject(body))
            "POST /v1/auth/refresh" -> return refresh(JSONObject(body))
            "GET /v1/messages" -> return data(JSONObject().apply { popup?.let { put("popup", it) } })
            "GET /v1/catalog" -> return data(JSONObject().put("skus", catalog))
            "GET /v1/config/ads" -> return data(ads)
        }
        if (path !in AUTHED_PATHS) return if (path in OPEN_PATHS) error(405, "method not allowed") else error(404, "not found")
        val player = authenticate(bearer) ?: return error(401, "unauthorized")
        return when ("$method $path") {
            "GET /v1/sync/wallet" -> data(walletJson(player))
            "POST /v1/sync/wallet" -> syncWallet(player, JSONObject(body))
            "POST /v1/iap/verify" -> verify(JSONObject(body))
            "POST /v1/analytics/batch" -> analytics(JSONObject(body))
            "POST /v1/reports" -> report(player, JSONObject(body))
            "POST /v1/rewards/update" -> updateReward(player, JSONObject(body))
            "POST /v1/rewards/ad" -> adReward(player, JSONObject(body))
            else -> error(405, "method not allowed")
        }
    }

    // --- auth ---

    private fun register(b: JSONObject): Reply {
        val deviceId = b.getString("deviceId")
        if (deviceId.isEmpty()) return error(400, "deviceId is empty")
        // The same device always gets the same player and wallet back.
        val player = players.getOrPut(deviceId) { Player("p-" + UUID.randomUUID(), deviceId) }
        return data(issueTokens(player))
    }

    private fun refresh(b: JSONObject): Reply {
        // Refresh tokens rotate: the used one is spent.
        val player = refreshTokens.remove(b.getString("refreshToken")) ?: return error(401, "unknown refresh token")
        return data(issueTokens(player))
    }

    private fun issueTokens(player: Player): JSONObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = Token(player, System.currentTimeMillis() + ACCESS_TTL_SEC * 1000L)
        refreshTokens[refresh] = player
        return JSONObject()
            .put("playerId", player.id)
            .put("accessToken", access)
            .put("refreshToken", refresh)
            .put("expiresInSec", ACCESS_TTL_SEC)
    }

    private fun authenticate(bearer: String?): Player? {
        val token = accessTokens[bearer ?: return null] ?: return null
        if (System.currentTimeMillis() >= token.expiresAtMs) {
            accessTokens.remove(bearer)
            return null
        }
        return token.player
    }

    // --- wallet ---

    private fun walletJson(p: Player) = JSONObject()
        .put("balance", p.balance)
        .put("syncSeq", p.syncSeq)
        .put("updatedAt", p.updatedAt)
        .put("noAds", p.noAds)

    /** Applies a keyed delta once; `baseSeq` is advisory and never refused. */
    private fun syncWallet(p: Player, b: JSONObject): Reply {
        b.getInt("baseSeq")
        val earned = b.getLong("earnedDelta")
        val spent = b.getLong("spentDelta")
        val key = b.getString("idempotencyKey")
        if (earned < 0 || spent < 0 || key.isEmpty()) return error(400, "bad wallet sync")
        val first = p.walletSyncs[key]
        if (first != null) {
            // A replay changes nothing and reports the first result against the current wallet.
            return data(JSONObject(first.toString()).put("wallet", walletJson(p)).put("applied", false).put("replayed", true))
        }
        // Spending more than the wallet holds empties it and is reported as clamped.
        val spentApplied = minOf(spent, p.balance + earned)
        if (earned != 0L || spentApplied != 0L) p.change(earned - spentApplied)
        val result = JSONObject()
            .put("applied", true)
            .put("earnedApplied", earned.toInt())
            .put("spentApplied", spentApplied.toInt())
            .put("clamped", spentApplied < spent)
        p.walletSyncs[key] = result
        return data(JSONObject(result.toString()).put("wallet", walletJson(p)))
    }

    // --- purchases ---

    /** No store can be checked here, so every purchase is rejected. */
    private fun verify(b: JSONObject): Reply {
        b.getString("store")
        val skuId = b.getString("skuId")
        b.getString("purchaseToken")
        val sku = (0 until catalog.length()).map { catalog.getJSONObject(it) }.firstOrNull { s ->
            s.optString("skuId") == skuId ||
                s.optJSONObject("storeProductIds")?.let { ids -> ids.keys().asSequence().any { ids.optString(it) == skuId } } == true
        }
        return data(
            JSONObject()
                .put("status", "rejected")
                .put("skuId", skuId)
                .put("coinsGranted", 0)
                .put("firstPurchase", false)
                .put("consumable", (sku?.optString("kind", "consumable") ?: "consumable") == "consumable")
                .put("entitlement", JSONObject.NULL),
        )
    }

    // --- analytics, reports ---

    private fun analytics(b: JSONObject): Reply {
        val arr = b.getJSONArray("events")
        if (arr.length() > MAX_BATCH) return error(400, "more than $MAX_BATCH events")
        val batch = (0 until arr.length()).map { arr.getJSONObject(it) }
        batch.forEach { it.getString("event_id"); it.getString("event_name") }
        // An event resent after a lost answer is kept once.
        batch.forEach { e -> if (eventIds.add(e.getString("event_id"))) events += e }
        return data(JSONObject().put("accepted", batch.size))
    }

    private fun report(p: Player, b: JSONObject): Reply {
        b.getString("message")
        bugReports += JSONObject(b.toString()).put("playerId", p.id)
        return Reply(201, JSONObject().put("data", JSONObject().put("id", "r-${bugReports.size}")))
    }

    // --- rewards ---

    /** Coins once per version code reached by an update; the first version reported is the install. */
    private fun updateReward(p: Player, b: JSONObject): Reply {
        val version = b.getInt("versionCode")
        val seen = p.highestVersion
        p.highestVersion = maxOf(seen ?: version, version)
        val (status, coins) = when {
            seen == null -> "first_install" to 0
            version in p.updateRewarded -> "already_granted" to 0
            version > seen -> {
                p.updateRewarded += version
                p.change(updateRewardCoins.toLong())
                "granted" to updateRewardCoins
            }
            else -> "not_eligible" to 0
        }
        return data(JSONObject().put("status", status).put("granted", coins > 0).put("coins", coins))
    }

    /** Pays [ads]' coins per view up to its daily views (Tehran day); a replayed key pays once. */
    private fun adReward(p: Player, b: JSONObject): Reply {
        val key = b.getString("idempotencyKey")
        if (key.isEmpty()) return error(400, "idempotencyKey is empty")
        p.adClaims[key]?.let { return data(JSONObject(it.toString()).put("replayed", true)) }
        val cap = ads.optInt("rewardedDailyViews", 0)
        val coins = ads.optInt("rewardedCoinsPerView", 0)
        val today = LocalDate.now(ZoneId.of("Asia/Tehran"))
        val views = p.adViews[today] ?: 0
        val granted = ads.optBoolean("adsEnabled") && ads.optBoolean("rewardedAdsEnabled") && views < cap && coins > 0
        if (granted) {
            p.adViews[today] = views + 1
            p.change(coins.toLong())
        }
        val outcome = JSONObject()
            .put("status", if (granted) "granted" else if (views >= cap) "cap_reached" else "disabled")
            .put("granted", granted)
            .put("coins", if (granted) coins else 0)
            .put("remainingToday", (cap - (p.adViews[today] ?: 0)).coerceAtLeast(0))
            .put("replayed", false)
        p.adClaims[key] = outcome
        return data(outcome)
    }

    private fun data(d: JSONObject) = Reply(200, JSONObject().put("data", d))

    private fun error(status: Int, message: String) = Reply(status, JSONObject().put("error", message))

    companion object {
        const val NEW_WALLET_COINS = 100L
        const val ACCESS_TTL_SEC = 3600
        const val MAX_BATCH = 200
        const val DEFAULT_PORT = 8787
        private val OPEN_PATHS = setOf("/v1/auth/device/register", "/v1/auth/refresh", "/v1/messages", "/v1/catalog", "/v1/config/ads")
        private val AUTHED_PATHS = setOf(
            "/v1/sync/wallet", "/v1/iap/verify", "/v1/analytics/batch", "/v1/reports", "/v1/rewards/update", "/v1/rewards/ad",
        )

        /** Starts a stand-in on [port] (0 = any free port) with the optional [configFile]. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, configFile: File? = null): BackendStub = start(port, configFile, verbose = false)

        private fun start(port: Int, configFile: File?, verbose: Boolean): BackendStub =
            BackendStub(configFile?.let { JSONObject(it.readText()) } ?: JSONObject(), port, verbose)

        /** `BackendStub [port [config.json]]`: serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(args.getOrNull(0)?.toInt() ?: DEFAULT_PORT, args.getOrNull(1)?.let(::File), verbose = true)
            println("backend stand-in listening at ${stub.baseUrl}")
            Thread.currentThread().join()
        }

        /** Ads on, no banner, pacing as the app's own defaults, 20 coins per rewarded view, 3 a day. */
        private fun defaultAds() = JSONObject()
            .put("adsEnabled", true)
            .put("bannerAdsEnabled", false)
            .put("rewardedAdsEnabled", true)
            .put("interstitialFrequency", 3)
            .put("minSecondsBetweenAds", 600)
            .put("firstAdMinGamesPlayed", 3)
            .put("sessionGraceSeconds", 60)
            .put("maxInterstitialsPerHour", 4)
            .put("rewardedCoinsPerView", 20)
            .put("rewardedDailyViews", 3)

        /** Three coin packs and remove-ads; `badge` is left out rather than sent as null. */
        private fun defaultCatalog() = JSONArray()
            .put(sku("coins_pack_1", 300, 19_000, null))
            .put(sku("coins_pack_2", 1_000, 49_000, "popular"))
            .put(sku("coins_pack_3", 3_000, 119_000, "best_value"))
            .put(sku("no_ads", 0, 59_000, null).put("kind", "non_consumable").put("entitlement", "no_ads"))

        private fun sku(id: String, coins: Int, priceToman: Long, badge: String?) = JSONObject()
            .put("skuId", id)
            .put("coinAmount", coins)
            .put("priceToman", priceToman)
            .put("storeProductIds", JSONObject().put("myket", id))
            .put("kind", "consumable")
            .apply { if (badge != null) put("badge", badge) }
    }
}
