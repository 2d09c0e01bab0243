package ir.dortenia.game.ui

/**
 * Starea de Game-Over: scorul final, costul de continuare și numărul de secvență [seq].
 */
data class GameOver(val finalScore: Long, val continueCost: Int, val seq: Long)
