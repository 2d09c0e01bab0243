package ir.dortenia.game.ads

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import java.io.IOException

/**
 * Minimal persistence برای claim‌هایی که Tapsell reward خوانده ولی backend
 * هنوز ack نکرده (مثلاً offline).
 */
class PendingAdRewardStore(context: Context) : PendingAdClaims {
    /**
     * Application context, so the store never holds an Activity.
     */
    private val store = context.applicationContext.pendingAdRewardStore
    private val key = stringSetPreferencesKey("pending_claim_ids")

    // A read failure (IOException) is treated as an empty store; anything else propagates.
    private fun safe(): Flow<Preferences> =
        store.data.catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }

    /**
     * A missing key or an unreadable file both yield an empty set.
     */
    override suspend fun all(): Set<String> = safe().first()[key] ?: emptySet()

    override suspend fun add(idempotencyKey: String) {
        // Atomic read-modify-write; a duplicate key stays a single entry.
        store.edit { prefs -> prefs[key] = (prefs[key] ?: emptySet()) + idempotencyKey }
    }

    override suspend fun remove(idempotencyKey: String) {
        // Removing an absent key is a no-op; an emptied set stays stored under the key.
        store.edit { prefs -> prefs[key] = (prefs[key] ?: emptySet()) - idempotencyKey }
    }
}
