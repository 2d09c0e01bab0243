/*
 * Keeps pending analytics events as a single JSON array string in a Preferences DataStore. append
 * adds an event and trims the array to the newest MAX_QUEUE entries. snapshot reads the current
 * list, and remove drops entries by event_id. Each write is a read-modify-write inside edit.
 */
package ir.dortenia.game.net

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class AnalyticsQueueStore(context: Context) : AnalyticsQueue {
    private val store = context.applicationContext.analyticsStore
    private val key = stringPreferencesKey("pending_events")

    /**
     * An IOException on read becomes empty preferences, so snapshot returns an empty list; other
     * errors still propagate.
     */
    private fun safe(): Flow<Preferences> = store.data.catch { e ->
        if (e is IOException) emit(emptyPreferences()) else throw e
    }

    /**
     * Null or unparseable stored text becomes an empty array, so the next write replaces it.
     */
    private fun parse(s: String?): JSONArray = try {
        JSONArray(s ?: "[]")
    } catch (_: Throwable) {
        JSONArray()
    }

    override suspend fun append(event: PendingEvent) {
        // Any failure, such as event json that is not an object, is swallowed, and the event is
        // not stored.
        runCatching {
            store.edit { prefs ->
                val arr = parse(prefs[key])
                arr.put(JSONObject(event.json))
                prefs[key] = capNewest(arr).toString()
            }
        }
    }

    override suspend fun snapshot(): List<PendingEvent> {
        val prefs = safe().first()
        val arr = parse(prefs[key])
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PendingEvent(o.getString("event_id"), o.toString())
        }
    }

    override suspend fun remove(eventIds: Set<String>) {
        // An empty set returns before opening an edit.
        if (eventIds.isEmpty()) return
        runCatching {
            store.edit { prefs ->
                val arr = parse(prefs[key])
                val kept = JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    if (o.getString("event_id") !in eventIds) kept.put(o)
                }
                prefs[key] = kept.toString()
            }
        }
    }

    /**
     * Keeps the tail: with 503 entries, start is 3 and indices 3..502 survive.
     */
    private fun capNewest(arr: JSONArray): JSONArray {
        if (arr.length() <= MAX_QUEUE) return arr
        val start = arr.length() - MAX_QUEUE
        val out = JSONArray()
        for (i in start until arr.length()) out.put(arr.getJSONObject(i))
        return out
    }

    companion object {
        const val MAX_QUEUE = 500
    }
}
