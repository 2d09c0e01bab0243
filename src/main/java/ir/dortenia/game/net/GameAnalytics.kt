package ir.dortenia.game.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences store for round stats; a corrupted file is replaced with empty preferences. */
internal val Context.roundStatsStore: DataStore<Preferences> by preferencesDataStore(
    name = "dortenia_round_stats",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

/**
 * Game-local analytics surface.
 */
interface GameAnalytics {
    /** Reloads the active run's round stats from the store. */
    suspend fun restore()

    /** Makes [runKey] the active run whose round stats are tracked and
     *  persisted. Defaults to a no-op. */
    suspend fun switchRun(runKey: String) {}

    /** Has a started round not yet closed (game_over fired)? */
    fun hasOpenRound(): Boolean

    // Starts a new round with zero max tile, promotions and continues, persists it and fires
    // game_start.
    fun beginRound()                                // game_start + persist created

    /** Max-tile high-water; persists only on a NEW max, not every move. */
    fun recordMaxTile(tile: Long)

    // Only tracks an event; round stats are not touched or persisted.
    fun recordMerge(score: Long, chainLength: Int, resultTile: Long)

    // Increments the round's promotion count, reported as stage_reached; ignored with no active
    // round.
    fun recordPromotion()                           // persists

    // Increments the continues count reported as continues_used; ignored with no active round.
    fun recordContinue()                            // persists

    /**
     * Fire-once terminal event (game_over guard). Marks the in-flight round
     * closed = true and persists.
     */
    fun endRound(endReason: String, score: Long, activeMin: Long, stageGoal: Long)

    // Loss and continue events carry the raw score and its band.
    fun recordLoss(score: Long)

    fun recordContinueOffered(score: Long)

    fun recordContinueTaken(source: String, score: Long, cost: Int)

    fun recordCoinsEarned(source: String, amount: Int)

    fun recordPowerUpUsed(type: String, cost: Int)

    fun recordCoinSpent(sink: String, amount: Int)

    fun recordQuestClaimed(difficulty: String, coins: Int)

    fun recordIapInitiated(skuId: String)

    fun recordIapSucceeded(skuId: String, coins: Int, alreadyGranted: Boolean)

    fun recordIapFailed(skuId: String, reason: String)

    // Ad events take the same format/placement pair so they can be compared across stages.
    fun recordAdImpression(format: String, placement: String)

    fun recordAdOfferShown(format: String, placement: String)

    fun recordAdNoFill(format: String, placement: String)

    // Tracked with no properties.
    fun recordShopOpen()
}
