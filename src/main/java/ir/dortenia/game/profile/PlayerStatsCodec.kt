package ir.dortenia.game.profile

/**
 * Round-trips [PlayerStats] through a single compact string.
 * Format: "g h q" — tokens separated by a single space. A malformed string
 * (wrong token count) decodes to the zero stats; an unparsable token reads
 * as 0.
 */
object PlayerStatsCodec {

    /**
     * Writes exactly three space-separated tokens, in the order decode expects: games, tile,
     * quests.
     */
    fun encode(s: PlayerStats): String =
        "${s.gamesPlayed} ${s.highestTile} ${s.questsClaimed}"

    fun decode(text: String): PlayerStats {
        val parts = text.trim().split(" ")
        // Split on a single space, so a double space or any extra token changes the count and
        // resets every field to zero.
        if (parts.size != 3) return PlayerStats()
        return PlayerStats(
            gamesPlayed = parts[0].toLongOrNull() ?: 0L,
            highestTile = parts[1].toLongOrNull() ?: 0L,
            questsClaimed = parts[2].toLongOrNull() ?: 0L,
        )
    }
}
