/*
 * Tracks the active run's current round as a RoundStats value in `current` and reports game,
 * economy, IAP and ad events through `analytics.track`. Each round change replaces `current` with
 * a copy and passes it to `persist`, which saves it in `scope` without waiting. `switchRun` keeps
 * the outgoing run's stats in `parked` and loads the incoming run's stats from memory or from the
 * store. `restore` reloads only the active run. Round events add mode fields taken from
 * `activeRunKey`; the other record methods only track events and leave round state alone.
 */
package ir.dortenia.game.net

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Default implementation. Keeps the active run's round stats in memory and
 * persists every change fire-and-forget through [store].
 */
class DefaultGameAnalytics(
    private val analytics: Analytics,
    private val store: RoundStatsStore,
    private val scope: CoroutineScope,
    private val newGameId: () -> String = { UUID.randomUUID().toString() },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : GameAnalytics {

    // Null means no round was started or loaded; a non-null value with closed = true means
    // endRound has already fired for it.
    private var current: RoundStats? = null

    // Per-run in-memory cache, so switching back to a run seen in this process
    // restores its stats without reloading them from the store.
    private val parked = HashMap<String, RoundStats?>()

    override suspend fun restore() {
        current = store.load(activeRunKey)
    }

    // `parked` holds nullable values, so a run seen earlier with no round still counts as present
    // and stays null instead of being reloaded from the store.
    override suspend fun switchRun(runKey: String) {
        if (runKey == activeRunKey) return                // no-op if the key is already active
        parked[activeRunKey] = current                    // park whatever the now-OUTGOING run had in flight
        // Saves launched before this line have already captured the old key in `persist`, so they
        // still write to the outgoing run's slot.
        activeRunKey = runKey
        // Restore the INCOMING run's stats from memory if we've seen it this process,
        // otherwise from its per-run slot in the store.
        current = if (runKey in parked) parked[runKey] else store.load(runKey)
    }

    // Any key other than "classic" is reported as shapes mode. For example, "shapes:hex" gives
    // shape_id "hex", and a key with no colon is sent whole.
    private var activeRunKey = "classic"

    /** Mode/shape fields merged into every round event. */
    private fun modeProps(): Map<String, Any> =
        if (activeRunKey == "classic") mapOf("mode" to "classic")
        else mapOf("mode" to "shapes", "shape_id" to activeRunKey.substringAfter(':'))

    // The `!!` relies on the null check just before it on the same property.
    override fun hasOpenRound(): Boolean = current != null && !current!!.closed

    override fun beginRound() {
        // Replaces any round already in `current`, including an open one, without firing game_over
        // for it.
        val rs = RoundStats(
            gameId = newGameId(),
            startedAtMs = nowMs(),
            maxTile = 0, promotions = 0, continues = 0, closed = false,
        )
        current = rs
        persist(rs)
        // The eventId is built from the fresh game id, so each round's start carries its own id,
        // matching the "go:" id used by endRound.
        analytics.track(
            "game_start",
            mapOf("game_id" to rs.gameId) + modeProps(),
            eventId = "gs:${rs.gameId}",
        )
    }

    override fun recordMaxTile(tile: Long) {
        val cur = current ?: return
        // High-water check: with maxTile 64, a tile of 32 or 64 returns here with no save, while
        // 128 makes a copy and saves it.
        if (tile <= cur.maxTile) return
        cur.copy(maxTile = tile).also { current = it; persist(it) }
    }

    // Does not touch `current`, so merges are tracked even when no round exists.
    override fun recordMerge(score: Long, chainLength: Int, resultTile: Long) {
        analytics.track(
            "merge",
            mapOf(
                "score" to score,
                "chain_length" to chainLength,
                "result_tile" to resultTile,
            ),
        )
    }

    override fun recordPromotion() {
        val cur = current ?: return
        // Only a missing round is skipped; a closed round still counts promotions and persists
        // them. recordContinue below works the same way.
        cur.copy(promotions = cur.promotions + 1).also { current = it; persist(it) }
    }

    override fun recordContinue() {
        val cur = current ?: return
        cur.copy(continues = cur.continues + 1).also { current = it; persist(it) }
    }

    override fun endRound(endReason: String, score: Long, activeMin: Long, stageGoal: Long) {
        // The local `cur` keeps the stats from before closing, and the event reads its fields from
        // it.
        val cur = current
        if (cur == null || cur.closed) return     // closed-guard IS the game_over guard
        current = cur.copy(closed = true)         // flip closed FIRST, then fire
        persist(current!!)
        // Duration example: started at 1000 and now is 61000 gives 60000. A clock that went
        // backwards gives 0 instead of a negative value.
        analytics.track(
            "game_over",
            mapOf(
                "game_id" to cur.gameId,
                "score" to score,
                "max_tile" to cur.maxTile,
                "stage_reached" to cur.promotions,
                "active_min" to activeMin,
                "stage_goal" to stageGoal,
                "continues_used" to cur.continues,
                "end_reason" to endReason,
                "duration_ms" to (nowMs() - cur.startedAtMs).coerceAtLeast(0),
            ) + modeProps(),
            eventId = "go:${cur.gameId}",
        )
    }

    override fun recordLoss(score: Long) {
        // Bands have exclusive upper bounds: 999 gives "0-1k", 1000 gives "1-5k", 5000 gives
        // "5-20k", and negative scores fall in "0-1k".
        analytics.track("loss", mapOf("score" to score, "score_band" to scoreBand(score)))
    }

    override fun recordContinueOffered(score: Long) {
        analytics.track("continue_offered", mapOf("score" to score, "score_band" to scoreBand(score)))
    }

    override fun recordContinueTaken(source: String, score: Long, cost: Int) {
        analytics.track("continue_taken", mapOf("source" to source, "score" to score, "score_band" to scoreBand(score), "cost" to cost))
    }

    override fun recordCoinsEarned(source: String, amount: Int) {
        analytics.track("coins_earned", mapOf("source" to source, "amount" to amount))
    }

    override fun recordPowerUpUsed(type: String, cost: Int) {
        analytics.track("powerup_used", mapOf("type" to type, "cost" to cost))
    }

    override fun recordCoinSpent(sink: String, amount: Int) {
        analytics.track("coin_spent", mapOf("sink" to sink, "amount" to amount))
    }

    override fun recordQuestClaimed(difficulty: String, coins: Int) {
        analytics.track("quest_claimed", mapOf("difficulty" to difficulty, "coins" to coins))
    }

    override fun recordIapInitiated(skuId: String) {
        analytics.track("iap_initiated", mapOf("sku_id" to skuId))
    }

    override fun recordIapSucceeded(skuId: String, coins: Int, alreadyGranted: Boolean) {
        analytics.track("iap_succeeded", mapOf("sku_id" to skuId, "coins" to coins, "already_granted" to alreadyGranted))
    }

    override fun recordIapFailed(skuId: String, reason: String) {
        analytics.track("iap_failed", mapOf("sku_id" to skuId, "reason" to reason))
    }

    override fun recordAdImpression(format: String, placement: String) {
        analytics.track("ad_impression", mapOf("format" to format, "placement" to placement))
    }

    override fun recordAdOfferShown(format: String, placement: String) {
        analytics.track("ad_offer_shown", mapOf("format" to format, "placement" to placement))
    }

    override fun recordAdNoFill(format: String, placement: String) {
        analytics.track("ad_no_fill", mapOf("format" to format, "placement" to placement))
    }

    override fun recordShopOpen() {
        // Sent with no properties and without mode fields, like every non-round event here.
        analytics.track("shop_open", emptyMap())
    }

    /** Buckets a score into the band reported with loss/continue events. */
    private fun scoreBand(score: Long): String = when {
        score < 1_000 -> "0-1k"
        score < 5_000 -> "1-5k"
        score < 20_000 -> "5-20k"
        score < 100_000 -> "20-100k"
        else -> "100k+"
    }

    private fun persist(rs: RoundStats) {
        val key = activeRunKey   // the run key active at call time
        scope.launch { store.save(key, rs) }   // fire-and-forget
    }
}
