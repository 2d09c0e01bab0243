package ir.dortenia.game.ui

import ir.dortenia.game.engine.Position

/**
 * A one-shot flash announcing a merge that just happened on the board: where it
 * happened ([at]), how rare the result is ([heat]), and [seq] to tell flashes apart.
 */
internal data class MergeFlash(val at: Position, val heat: Float, val seq: Long)
