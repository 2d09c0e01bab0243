/*
 * Converts RoundStats to and from a JSON string with snake_case keys. decode reads back the same
 * key names that encode writes.
 */
package ir.dortenia.game.net

import org.json.JSONObject

object RoundStatsCodec {
    fun encode(s: RoundStats): String = JSONObject()
        .put("game_id", s.gameId)
        .put("started_at", s.startedAtMs)
        .put("max_tile", s.maxTile)
        .put("promotions", s.promotions)
        .put("continues", s.continues)
        .put("closed", s.closed)
        .toString()

    /** Returns null when [json] can't be decoded. */
    fun decode(json: String): RoundStats? = try {
        // A missing key, a wrong type or malformed text throws and is caught below, so a partial
        // record is never returned.
        val o = JSONObject(json)
        RoundStats(
            gameId = o.getString("game_id"),
            startedAtMs = o.getLong("started_at"),
            maxTile = o.getLong("max_tile"),
            promotions = o.getInt("promotions"),
            continues = o.getInt("continues"),
            closed = o.getBoolean("closed"),
        )
    } catch (_: Throwable) {
        null
    }
}
