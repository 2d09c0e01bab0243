/*
 * Keeps per-message impression counts and last-shown epoch days in a Preferences DataStore, keyed
 * by message id. Reads take the first snapshot of a flow that turns IO errors into empty
 * preferences, so a failed read falls back to defaults; recordShown updates both keys in one edit.
 */
package ir.dortenia.game.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * Top-level delegate, so the process shares one DataStore for this file name.
 */
private val Context.messageStore: DataStore<Preferences> by preferencesDataStore("dortenia_messages")

class MessageStore(context: Context) : MessageImpressions {

    private val store = context.applicationContext.messageStore

    // IO errors read as empty preferences; anything else is rethrown.
    private fun safe(): Flow<Preferences> =
        store.data.catch { if (it is IOException) emit(emptyPreferences()) else throw it }

    private fun countKey(id: String): Preferences.Key<Int> =
        intPreferencesKey("count.$id")

    private fun dayKey(id: String): Preferences.Key<Long> =
        longPreferencesKey("day.$id")

    override suspend fun timesShown(id: String): Int =
        safe().first()[countKey(id)] ?: 0

    // -1 marks a message never shown, so it never equals today's epoch day.
    override suspend fun lastShownEpochDay(id: String): Long =
        safe().first()[dayKey(id)] ?: -1L

    override suspend fun recordShown(id: String, todayEpochDay: Long) {
        // edit is one read-modify-write transaction, so concurrent calls don't lose increments.
        store.edit { prefs ->
            prefs[countKey(id)] = (prefs[countKey(id)] ?: 0) + 1
            prefs[dayKey(id)] = todayEpochDay
        }
    }
}
