/*
 * Keeps wallet sync state in a Preferences DataStore: a confirmed baseline and sequence number, a
 * batch counter, and at most one in-flight batch of earned and spent amounts with a generated key.
 * promoteToInflight records a batch and its key, confirm commits a new baseline and sequence and
 * clears that batch, and setBaseline overwrites baseline and sequence only. Reads go through
 * safe(), so I/O errors yield default values.
 */
package ir.dortenia.game.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

// DataStore file holding the wallet sync state.
private val Context.walletSyncStore: DataStore<Preferences> by preferencesDataStore(name = "dortenia_sync")

/**
 * DataStore-backed [SyncStateStore]. Read failures caused by I/O errors fall back
 * to the defaults.
 */
class WalletSyncStore(
    context: Context,
    /** Baseline returned while no baseline has been stored. */
    private val defaultBaseline: Long,
) : SyncStateStore {

    // The application context is used so the store does not keep a shorter-lived context alive.
    private val store = context.applicationContext.walletSyncStore

    // Disk/IO corruption: emit empty prefs → reads fall back to defaults.
    // Other throwables propagate.
    private fun safe(): Flow<Preferences> = store.data.catch {
        if (it is IOException) emit(emptyPreferences()) else throw it
    }

    override suspend fun baseline(): Long =
        safe().first()[K.BASELINE] ?: defaultBaseline

    override suspend fun lastSeq(): Int =
        safe().first()[K.LAST_SEQ] ?: 0

    override suspend fun inflight(): Inflight? {
        val p = safe().first()
        // The key field alone marks a stored batch; missing amounts then read as zero.
        val key = p[K.IF_KEY] ?: return null
        return Inflight(
            earned = p[K.IF_EARNED] ?: 0L,
            spent = p[K.IF_SPENT] ?: 0L,
            key = key,
            localAtSnapshot = p[K.IF_LOCAL] ?: 0L,
        )
    }

    override suspend fun promoteToInflight(
        earned: Long, spent: Long, localAtSnapshot: Long, keyPrefix: String,
    ): Inflight {
        // Set inside the edit transform, so after edit returns the value equals the key that was
        // written.
        var key = ""
        store.edit { prefs ->
            val nextCounter = (prefs[K.BATCH] ?: 0L) + 1L
            prefs[K.BATCH] = nextCounter
            val uid = UUID.randomUUID().toString().take(8)
            key = "$keyPrefix:b$nextCounter-$uid"
            prefs[K.IF_EARNED] = earned
            prefs[K.IF_SPENT] = spent
            prefs[K.IF_KEY] = key
            prefs[K.IF_LOCAL] = localAtSnapshot
        }
        return Inflight(earned, spent, key, localAtSnapshot)
    }

    override suspend fun confirm(newBaseline: Long, newSeq: Int) {
        store.edit { prefs ->
            prefs[K.BASELINE] = newBaseline
            prefs[K.LAST_SEQ] = newSeq
            // Removing all four fields makes inflight() return null afterwards.
            prefs.remove(K.IF_EARNED)
            prefs.remove(K.IF_SPENT)
            prefs.remove(K.IF_KEY)
            prefs.remove(K.IF_LOCAL)
        }
    }

    // Unlike confirm, any stored in-flight batch is left in place.
    override suspend fun setBaseline(newBaseline: Long, newSeq: Int) {
        store.edit { prefs ->
            prefs[K.BASELINE] = newBaseline
            prefs[K.LAST_SEQ] = newSeq
        }
    }

    // These strings are the stored names; renaming one makes existing values read as defaults.
    private object K {
        val BASELINE: Preferences.Key<Long> = longPreferencesKey("baseline")
        val LAST_SEQ: Preferences.Key<Int> = intPreferencesKey("last_seq")
        val BATCH: Preferences.Key<Long> = longPreferencesKey("batch_counter")
        val IF_EARNED: Preferences.Key<Long> = longPreferencesKey("inflight_earned")
        val IF_SPENT: Preferences.Key<Long> = longPreferencesKey("inflight_spent")
        val IF_KEY: Preferences.Key<String> = stringPreferencesKey("inflight_key")
        val IF_LOCAL: Preferences.Key<Long> = longPreferencesKey("inflight_local")
    }
}
