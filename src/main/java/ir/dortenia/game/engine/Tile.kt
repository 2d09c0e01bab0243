package ir.dortenia.game.engine

/**
 * A tile on the board, with its [id] and [value].
 */
data class Tile(val id: Long, val value: Long)
