package ir.dortenia.game.ui

import ir.dortenia.game.engine.Position

/**
 * Two tiles trading places: tile [idA] at [cellA] and tile [idB] at [cellB].
 */
internal data class SwapAnim(
	val idA: Long,
	val idB: Long,
	val cellA: Position,
	val cellB: Position,
)
