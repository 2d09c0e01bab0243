package ir.dortenia.game.net

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import java.io.IOException
import java.util.UUID

/**
 * Stable device id and session tokens, kept in DataStore.
 */
class SessionStore(context: Context) {

    /**
     * applicationContext keeps the store tied to the process rather than to whichever Activity or
     * Service built this object.
     */
    private val store = context.applicationContext.sessionStore

    // The device id is read from the store, written only if none is stored yet,
    // and minted as a random UUID when missing.
    private val deviceIdVault = StableId(
        read = { safe().first()[K.DEVICE_ID] },
        writeIfAbsent = { id ->
            // First writer wins; returns what's durably stored, or null on failure.
            runCatching {
                // edit returns the preferences as committed, so a concurrent writer's id is
                // returned instead of ours.
                store.edit { prefs ->
                    if (prefs[K.DEVICE_ID] == null) prefs[K.DEVICE_ID] = id
                }[K.DEVICE_ID]
            }.getOrNull()
        },
        mint = { UUID.randomUUID().toString() },
    )

    suspend fun deviceId(): String = deviceIdVault.get()

    /**
     * Reads go through safe(), so an unreadable file yields null rather than an exception.
     */
    suspend fun accessToken(): String? = safe().first()[K.ACCESS]
    suspend fun refreshToken(): String? = safe().first()[K.REFRESH]
    suspend fun playerId(): String? = safe().first()[K.PLAYER_ID]

    /** Ad-removal flag; false when unset. */
    suspend fun noAds(): Boolean = safe().first()[K.NO_ADS] ?: false

    suspend fun saveNoAds(value: Boolean) {
        // Write failures are swallowed; the flag simply stays at its previous value.
        runCatching { store.edit { it[K.NO_ADS] = value } }
    }

    /**
     * All three values change in one edit transaction, so readers never see a new access token
     * paired with an old refresh token or player id.
     */
    suspend fun saveTokens(pair: TokenPair) {
        runCatching {
            store.edit {
                it[K.PLAYER_ID] = pair.playerId
                it[K.ACCESS] = pair.accessToken
                it[K.REFRESH] = pair.refreshToken
            }
        }
    }

    private fun safe(): Flow<Preferences> =
        store.data.catch { e ->
            // IO faults fall back to empty preferences; anything else is rethrown.
            if (e is IOException) emit(emptyPreferences()) else throw e
        }

    /**
     * These strings are the on-disk key names; renaming one orphans the stored value.
     */
    private object K {
        val DEVICE_ID = stringPreferencesKey("device_id")
        val PLAYER_ID = stringPreferencesKey("player_id")
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val NO_ADS = booleanPreferencesKey("no_ads")
    }
}
