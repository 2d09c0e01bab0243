/*
 * Handles taps on the board while a power-up is active. onPowerTap drops taps on empty cells, then
 * hands the tap to the hammer, magnet or swap helper for the current mode, passing soundPower as
 * each helper's success sound. Hammer and magnet only publish a PowerAnim. Swap keeps its first
 * pick in swapPickA between taps and is the only path here that calls onUsePowerUpAt. The small
 * accessors unwrap Compose state holders into plain values.
 */
package ir.dortenia.game.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.engine.Position

fun positionsOf(state: MutableState<List<Position>>): List<Position> = state.value

private fun positionOf(state: MutableState<Position>): Position = state.value

private fun floatOf(state: MutableFloatState): Float = state.floatValue

internal fun mergeFlashOf(state: MutableState<MergeFlash?>): MergeFlash? = state.value

fun longOf(state: MutableLongState): Long = state.longValue

internal fun powerAnimOf(state: MutableState<PowerAnim>): PowerAnim = state.value

internal fun swapAnimOf(state: MutableState<SwapAnim?>): SwapAnim? = state.value

private fun startHammer(
    board: Board,
    soundHammer: () -> Unit,
    powerAnim: MutableState<PowerAnim?>,
    target: Position,
) {
    // The tile's id goes into the animation state, so the animation follows that tile, not just
    // the cell.
    val tile = board.tileAt(target.row, target.column) ?: return
    soundHammer()
    powerAnim.value = PowerAnim.Hammer(target, tile.id)
}

private fun tryMagnet(
    board: Board,
    soundReject: () -> Unit,
    soundMagnet: () -> Unit,
    powerAnim: MutableState<PowerAnim?>,
    target: Position,
) {
    val value = board.valueAt(target.row, target.column)
    val sources = PathRules.cellsWithValue(board, value)
    // For example, if the tapped value occurs in only one cell, sources.size is 1, so the reject
    // sound plays and no animation starts.
    if (sources.size < 2) {
        soundReject()
        return
    }
    soundMagnet()
    // mapNotNull skips matching cells without a tile, and toSet removes repeated ids.
    val tileIds = sources
        .mapNotNull { pos -> board.tileAt(pos.row, pos.column)?.id }
        .toSet()
    powerAnim.value = PowerAnim.Magnet(target, tileIds)
}

// The first tap picks a cell, tapping it again cancels, tapping another cell swaps the two.
private fun handleSwapTap(
    swapPickA: SnapshotStateList<Position>,
    board: Board,
    soundSwap: () -> Unit,
    onUsePowerUpAt: (PowerUp, List<Position>) -> Unit,
    reduceMotion: Boolean,
    swapAnim: MutableState<SwapAnim?>,
    target: Position,
) {
    if (swapPickA.isEmpty()) {
        swapPickA.add(target)
        return
    }
    if (target == swapPickA.first()) {
        swapPickA.clear()
        return
    }
    val pick = swapPickA.first()
    // If either cell has no tile, this returns before clearing, so the first pick stays selected.
    val srcId = board.tileAt(pick.row, pick.column)?.id ?: return
    val dstId = board.tileAt(target.row, target.column)?.id ?: return
    soundSwap()
    onUsePowerUpAt(PowerUp.Swap, listOf(pick, target))
    // The swap is applied even with reduceMotion; only the animation is skipped.
    if (!reduceMotion) {
        swapAnim.value = SwapAnim(srcId, dstId, pick, target)
    }
    swapPickA.clear()
}

// Routes a tap to the active power-up; no-op when the tapped cell is empty.
internal fun onPowerTap(
    board: Board,
    powerUpMode: PowerUp?,
    soundPower: () -> Unit,
    powerAnim: MutableState<PowerAnim?>,
    soundReject: () -> Unit,
    swapPickA: SnapshotStateList<Position>,
    onUsePowerUpAt: (PowerUp, List<Position>) -> Unit,
    reduceMotion: Boolean,
    swapAnim: MutableState<SwapAnim?>,
    target: Position,
) {
    if (board.tileAt(target.row, target.column) == null) return
    when (powerUpMode) {
        PowerUp.Hammer -> startHammer(board, soundPower, powerAnim, target)
        PowerUp.Magnet -> tryMagnet(board, soundReject, soundPower, powerAnim, target)
        PowerUp.Swap -> handleSwapTap(
            swapPickA,
            board,
            soundPower,
            onUsePowerUpAt,
            reduceMotion,
            swapAnim,
            target,
        )
        // With no active power-up, taps do nothing here.
        null -> Unit
    }
}
