package ir.dortenia.game.net

import org.json.JSONException
import org.json.JSONObject

/**
 * Builders for the backend request bodies and parsers for the `data` part of
 * its responses. Parsers return null instead of throwing on malformed input.
 */
object Wire {

    /** Returns the `data` object of a `{ "data": ... }` envelope, or null. */
    fun dataObject(body: String): JSONObject? =
        runCatching { JSONObject(body).optJSONObject("data") }.getOrNull()

    /** `{ deviceId, platform: "android", appVersion, storeFlavor }` — device registration body. */
    fun deviceRegisterBody(deviceId: String, appVersion: String, storeFlavor: String): String =
        JSONObject()
            .put("deviceId", deviceId)
            .put("platform", "android")
            .put("appVersion", appVersion)
            .put("storeFlavor", storeFlavor)
            .toString()

    /** `{ "refreshToken": "<t>" }` — token refresh body. */
    fun refreshBody(refreshToken: String): String =
        JSONObject().put("refreshToken", refreshToken).toString()

    /** `{ "baseSeq": n, "earnedDelta": x, "spentDelta": y, "idempotencyKey": "k" }` — wallet sync body. */
    fun walletSyncBody(
        baseSeq: Int,
        earnedDelta: Long,
        spentDelta: Long,
        idempotencyKey: String,
    ): String = JSONObject()
        .put("baseSeq", baseSeq)
        .put("earnedDelta", earnedDelta)
        .put("spentDelta", spentDelta)
        .put("idempotencyKey", idempotencyKey)
        .toString()

    /** `{ store, skuId, purchaseToken }` — purchase verification body. */
    fun iapVerifyBody(store: String, skuId: String, purchaseToken: String): String =
        JSONObject()
            .put("store", store)
            .put("skuId", skuId)
            .put("purchaseToken", purchaseToken)
            .toString()

    /** `{ "versionCode": n }` — update reward body. */
    @Throws(JSONException::class)
    fun updateRewardBody(versionCode: Int): String =
        JSONObject().put("versionCode", versionCode).toString()

    /** `{ "idempotencyKey": "k" }` — ad reward claim body. */
    fun adRewardClaimBody(idempotencyKey: String): String =
        JSONObject().put("idempotencyKey", idempotencyKey).toString()

    /** Parses a successful auth/refresh `data` into a [TokenPair], or null if malformed. */
    fun parseTokenPair(d: JSONObject): TokenPair? = runCatching {
        // Any missing key or wrong type throws inside runCatching, so one bad field yields null
        // for the whole pair rather than a partial one.
        TokenPair(
            playerId = d.getString("playerId"),
            accessToken = d.getString("accessToken"),
            refreshToken = d.getString("refreshToken"),
            expiresInSec = d.getInt("expiresInSec"),
        )
    }.getOrNull()

    /** Parses a wallet `data` into a [WalletState], or null if malformed. */
    fun parseWalletState(d: JSONObject): WalletState? = runCatching {
        // Only noAds may be absent and then reads false; balance, syncSeq and updatedAt are
        // required, so a missing one makes the result null.
        WalletState(
            balance = d.getLong("balance"),
            syncSeq = d.getInt("syncSeq"),
            updatedAt = d.getString("updatedAt"),
            noAds = d.optBoolean("noAds", false),
        )
    }.getOrNull()

    /** Parses a wallet-sync `data` (`{ wallet, applied, earnedApplied, spentApplied, clamped }`). */
    fun parseWalletSyncResult(d: JSONObject): WalletSyncResult? = runCatching {
        // Balance, syncSeq and noAds come from the nested wallet object, while applied, the
        // applied deltas and clamped sit at the top level of data.
        val wallet = d.getJSONObject("wallet")
        WalletSyncResult(
            balance = wallet.getLong("balance"),
            syncSeq = wallet.getInt("syncSeq"),
            applied = d.getBoolean("applied"),
            earnedApplied = d.getInt("earnedApplied"),
            spentApplied = d.getInt("spentApplied"),
            clamped = d.getBoolean("clamped"),
            noAds = wallet.optBoolean("noAds", false),
        )
    }.getOrNull()

    /** Parses an `IapVerifyResult` `data`, or null if malformed. */
    fun parseIapVerify(d: JSONObject): IapVerifyOutcome? = runCatching {
        // An absent consumable defaults to true. An entitlement that is JSON null, missing or the
        // empty string all become null, so callers see one "no entitlement" value.
        IapVerifyOutcome(
            status = d.getString("status"),
            skuId = d.getString("skuId"),
            coinsGranted = d.getInt("coinsGranted"),
            firstPurchase = d.getBoolean("firstPurchase"),
            consumable = d.optBoolean("consumable", true),
            entitlement = if (d.isNull("entitlement")) null
            else d.optString("entitlement", "").takeIf { it.isNotEmpty() },
        )
    }.getOrNull()

    /** Parses an update reward `data`, or null if malformed. */
    fun parseUpdateReward(d: JSONObject): UpdateRewardOutcome? = runCatching {
        // All three fields are required; the server's status string is passed through unchanged
        // for the caller to interpret.
        UpdateRewardOutcome(
            status = d.getString("status"),
            granted = d.getBoolean("granted"),
            coins = d.getInt("coins"),
        )
    }.getOrNull()

    /** Parses an ad reward claim `data`, or null if malformed. */
    fun parseAdReward(d: JSONObject): AdRewardOutcome? = runCatching {
        // replayed is the only optional field and defaults to false; remainingToday is required,
        // so a response without it parses to null.
        AdRewardOutcome(
            status = d.getString("status"),
            granted = d.getBoolean("granted"),
            coins = d.getInt("coins"),
            remainingToday = d.getInt("remainingToday"),
            replayed = d.optBoolean("replayed", false),
        )
    }.getOrNull()

    /** Parses the catalog `data.skus` array into [CatalogSkuWire] list, or null if malformed. */
    fun parseCatalogSkus(d: JSONObject): List<CatalogSkuWire>? = runCatching {
        // A single malformed SKU anywhere in the array discards the whole list, never a partial
        // catalog.
        val arr = d.getJSONArray("skus")
        (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            // storeProductIds is required and every value must be a string; a non-string value
            // makes the whole parse fail.
            val idsObj = s.getJSONObject("storeProductIds")
            val ids = buildMap {
                idsObj.keys().forEach { k -> put(k, idsObj.getString(k)) }
            }
            // A badge that is present as JSON null makes getString throw, failing the list. kind
            // defaults to "consumable" when absent.
            CatalogSkuWire(
                skuId = s.getString("skuId"),
                coinAmount = s.getInt("coinAmount"),
                priceToman = s.getLong("priceToman"),
                badge = if (s.has("badge")) s.getString("badge") else null,
                storeProductIds = ids,
                kind = s.optString("kind", "consumable"),
                entitlement = if (s.isNull("entitlement")) null
                else s.optString("entitlement", "").takeIf { it.isNotEmpty() },
            )
        }
    }.getOrNull()
}
