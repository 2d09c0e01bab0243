package ir.dortenia.game.net

/** The in-flight round's bookkeeping. [startedAtMs] is the round's start time in ms since epoch. */
data class RoundStats(
    val gameId: String,
    val startedAtMs: Long,
    val maxTile: Long,
    val promotions: Int,
    val continues: Int,
    val closed: Boolean,
)
