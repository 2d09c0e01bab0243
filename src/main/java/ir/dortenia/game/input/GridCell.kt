package ir.dortenia.game.input

/**
 * A cell picked by [DragPathTracker], row first.
 */
data class GridCell(val row: Int, val column: Int)
