/*
 * Maps each tap on the board to one cell and forwards it with the armed power-up, its callbacks
 * and the animation states to onPowerTap. The geometry is the same as in the drag handler: a cell
 * starts every step and is cellSize wide.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.Position
import kotlin.math.roundToInt

/**
 * armed and the callbacks are fixed at construction. A different armed power-up needs a new
 * handler.
 */
internal class TapGesturesHandler(
    private val step: Dp,
    private val cellSize: Dp,
    private val cols: Int,
    private val rows: Int,
    private val board: Board,
    private val armed: PowerUp,
    private val onArmConsumed: () -> Unit,
    private val powerAnim: MutableState<PowerAnim?>,
    private val onPowerUpInvalid: () -> Unit,
    private val powerTargets: SnapshotStateList<Position>,
    private val onPowerUpUsed: (PowerUp, List<Position>) -> Unit,
    private val reduceMotion: Boolean,
    private val swapAnim: MutableState<SwapAnim?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
                        // Map the tap to the nearest board cell using the
                        // step + cellSize geometry, then hand it to the
                        // power-up dispatcher.
                        val stepPx = step.toPx()
                        val cellPx = cellSize.toPx()
                        // The tap offset is shifted by half a cell, divided by the step and
                        // rounded to the nearest index. Example: with cellPx 40 and stepPx 48, x =
                        // 100 gives (100 − 20) / 48 ≈ 1.67, which rounds to column 2. x = 5 gives
                        // about −0.31, which rounds to 0. Taps in gaps or past the edge are
                        // clamped into range, so every tap targets some cell.
                        detectTapGestures(onTap = { offset ->
                            val col = (((offset.x - cellPx / 2f) / stepPx).roundToInt())
                                .coerceIn(0, cols - 1)
                            val row = (((offset.y - cellPx / 2f) / stepPx).roundToInt())
                                .coerceIn(0, rows - 1)
                            onPowerTap(
                                board = board,
                                powerUpMode = armed,
                                soundPower = onArmConsumed,
                                powerAnim = powerAnim,
                                soundReject = onPowerUpInvalid,
                                swapPickA = powerTargets,
                                onUsePowerUpAt = onPowerUpUsed,
                                reduceMotion = reduceMotion,
                                swapAnim = swapAnim,
                                target = Position(row, col),
                            )
                        })
    }

}
