/*
 * Draws the game board by gathering the board's dimensions, the theme colors and the tile gap,
 * then handing them with every input callback to BoardContent, centered in a BoxWithConstraints.
 * The crown value and the set of entering tile ids are derived here and are recomputed only when a
 * different board instance arrives.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.Position
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/** Smallest board maximum that earns the crown badge. */
private const val CROWN_MIN_VALUE = 128L

internal const val CROWN_DROP_FRACTION = 0.45f

/** Spring parameters of the entrance wave. */
private const val WAVE_STIFFNESS = 380.0f
private const val WAVE_DAMPING = 0.68f

internal const val WAVE_START_SCALE = 0.82f

internal const val WAVE_DROP_FRACTION = 0.28f

/** Crown badge size and inset, as fractions of the tile. */
private const val CROWN_BADGE_FRACTION = 0.26f
private const val CROWN_BADGE_INSET = 0.06f

/** Stagger between consecutive steps of the entrance wave. */
private const val WAVE_STEP_MS = 28

/**
 * Only board, onPreviewChange and onMerge are required, and every other parameter has a default.
 */
@Composable
fun BoardView(
    board: Board,
    onPreviewChange: (Long?) -> Unit,
    onMerge: (List<Position>) -> Unit,
    onMergeConfirmed: (List<Position>) -> Unit = {},
    modifier: Modifier = Modifier,
    armed: PowerUp? = null,
    onArmConsumed: () -> Unit = {},
    onPowerUpUsed: (PowerUp, List<Position>) -> Unit = { _, _ -> },
    onPowerUpInvalid: () -> Unit = {},
    onConnect: (Int) -> Unit = {},
    inputEnabled: Boolean = true,
    resultId: Long = 0L,
) {
    val colors = LocalDorteniaColors.current
    // The crown is only shown once the largest tile reaches the threshold.
    val crownValue = remember(board) { board.maxTile().takeIf { it >= CROWN_MIN_VALUE } }
    // Remembered without keys, so the same memory outlives board changes and keeps its state from
    // one board to the next.
    val waveMemory = remember { EntranceWaveMemory() }
    // Ids of the tiles on this board, fed to the wave memory to find the ones that enter.
    val waveIds = remember(board) {
        // Each tile's id comes from the second element of its pair, and a set keeps one entry per
        // distinct id.
        waveMemory.next(board.tiles().mapTo(HashSet()) { it.second.id })
    }
    // Whatever space the modifier grants, the board content is centered within it.
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        BoardContent(
            gap = Tokens.tileGap,
            columns = board.columns,
            rows = board.rows,
            onMerge = onMerge,
            armed = armed,
            onPowerUpUsed = onPowerUpUsed,
            board = board,
            onPreviewChange = onPreviewChange,
            onConnect = onConnect,
            onMergeConfirmed = onMergeConfirmed,
            onArmConsumed = onArmConsumed,
            onPowerUpInvalid = onPowerUpInvalid,
            inputEnabled = inputEnabled,
            colors = colors,
            resultId = resultId,
            crownValue = crownValue,
            waveIds = waveIds,
        )
    }
}
