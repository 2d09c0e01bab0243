package ir.dortenia.game.engine

/**
 * Immutable snapshot of a game in progress.
 */
data class GameState(
    val board: Board,
    val score: Long,
    val best: Long,
    val lastResultValue: Long,
    val activeMin: Long,
    val stageGoal: Long,
    val coins: Long,
    val coinThresholdsClaimed: Int,
    val nextTileId: Long,
    val promotionsSinceRetire: Int = 0,
    val bestTileThisRun: Long = 0L,
    val lastResultId: Long = 0L,
)
