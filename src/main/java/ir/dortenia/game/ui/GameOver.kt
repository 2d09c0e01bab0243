package ir.dortenia.game.ui

/**
 * The game-over state: the final score, the continue cost and the sequence number [seq].
 */
data class GameOver(val finalScore: Long, val continueCost: Int, val seq: Long)
