package ir.dortenia.game.engine

/**
 * A cell on the board, row first.
 */
data class Position(val row: Int, val column: Int)
