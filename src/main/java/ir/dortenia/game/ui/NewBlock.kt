package ir.dortenia.game.ui

/**
 * A block [value] together with the [previous] and [next] values around it.
 */
data class NewBlock(val value: Long, val previous: Long, val next: Long)
