package ir.dortenia.game.net

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * Per-run-mode DataStore persistence of [RoundStats]. Each run mode gets its own
 * preference key so its stats are separate from every other mode's.
 *
 * The classic run uses the `round_stats` key; every other run gets its own
 * `round_stats:<runKey>` key.
 */
class DataStoreRoundStatsStore(context: Context) : RoundStatsStore {

    /**
     * The application context is used, so the store never holds a passed-in activity.
     */
    private val store = context.applicationContext.roundStatsStore

    private fun keyFor(runKey: String): Preferences.Key<String> {
        // Classic keeps the bare key, so stats saved before per-mode keys existed still load;
        // "classic" itself never gets a suffixed key.
        val name = if (runKey == "classic") "round_stats" else "round_stats:$runKey"
        return stringPreferencesKey(name)
    }

    override suspend fun load(): RoundStats? = load("classic")

    override suspend fun save(stats: RoundStats): Boolean = save("classic", stats)

    /**
     * An IOException while reading yields empty preferences, so load returns null; other errors
     * propagate.
     */
    override suspend fun load(runKey: String): RoundStats? =
        store.data
            .catch { error ->
                if (error is IOException) emit(emptyPreferences()) else throw error
            }
            .first()[keyFor(runKey)]
            ?.let(RoundStatsCodec::decode)

    /**
     * Any failure during encoding or the edit yields false instead of throwing.
     */
    override suspend fun save(runKey: String, stats: RoundStats): Boolean =
        runCatching {
            store.edit { it[keyFor(runKey)] = RoundStatsCodec.encode(stats) }
            true
        }.getOrDefault(false)
}
