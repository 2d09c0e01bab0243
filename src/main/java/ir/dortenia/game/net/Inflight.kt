package ir.dortenia.game.net

/**
 * One enqueued delta pinned to its own [key]. [localAtSnapshot] is the local
 * balance when this event was enqueued.
 */
data class Inflight(
    val earned: Long,
    val spent: Long,
    val key: String,
    val localAtSnapshot: Long,
)
