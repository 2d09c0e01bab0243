/*
 * Fits a cols-by-rows grid of square cells into the space it is given, holds the state for the
 * drag path, merge, power-up and swap animations, and draws a themed card that passes everything to
 * BoardLayers with a left-to-right layout. A drag builds the path through ConnectGesturesHandler;
 * a released valid chain is held in pendingMerge while the collapse plays, and only then reported
 * through onMerge. When a power-up is armed, taps replace drags through TapGesturesHandler. All
 * gestures are switched off while any merge, power or swap animation is running.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.Position
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * Content of the game board: sizes the cells to fit the available space and wires up the
 * path, merge and power-up animations and the board gestures.
 *
 * @param inputEnabled When false, the board ignores touch input.
 */
@Composable
fun BoxWithConstraintsScope.BoardContent(
    gap: Dp,
    columns: Int,
    rows: Int,
    onMerge: (List<Position>) -> Unit,
    armed: PowerUp?,
    onPowerUpUsed: (PowerUp, List<Position>) -> Unit,
    board: Board,
    onPreviewChange: (Long?) -> Unit,
    onConnect: (Int) -> Unit,
    onMergeConfirmed: (List<Position>) -> Unit,
    onArmConsumed: () -> Unit,
    onPowerUpInvalid: () -> Unit,
    inputEnabled: Boolean,
    colors: DorteniaColors,
    resultId: Long,
    crownValue: Long?,
    waveIds: Set<Long>,
) {
    // Board padding is removed from both sides of each axis before sizing the cells and added back
    // on both sides for the card size.
    val edge = Tokens.boardPadding

    val availableW  = maxWidth  - edge * 2
    val availableH  = maxHeight - edge * 2
    // Each cell gets an equal share of what is left after the gaps between cells, for example
    // (300dp - 4dp * 4) / 5 = 56.8dp for 5 columns.
    val cellByWidth = (availableW - gap * (columns - 1)) / columns
    val cellByHeight = (availableH - gap * (rows - 1)) / rows
    // The smaller of the two sizes keeps the cells square and fits both axes, so the other axis
    // has leftover space.
    val cellSize    = minOf(cellByWidth, cellByHeight)

    // Pitch is the distance from one cell's origin to the next; the gesture handlers map touch
    // offsets with it.
    val pitch       = cellSize + gap
    // With 5 columns of 56.8dp and 4dp spacing this gives 284 + 16 = 300dp, the available width
    // again.
    val boardWidth  = cellSize * columns + gap * (columns - 1)
    val boardHeight = cellSize * rows + gap * (rows - 1)
    // Letters are 35% of the cell size, with the dp value reused as sp, so a 56.8dp cell gives
    // about 19.9sp.
    val letterSize  = (Tokens.tileFontFraction * cellSize.value).sp

    // Read once here and handed down to the board content.
    val reduceMotion = LocalReduceMotion.current

    // ── Path selection state ──────────────────────────────────────────────────
    val selectionPath  = remember { mutableStateListOf<Position>() }
    // The live finger position while a drag is in progress, null otherwise.
    val dragPoint      = remember { mutableStateOf<Offset?>(null) }
    // Holds a released valid chain from drag end until the collapse has played and onMerge ran.
    val pendingMerge   = remember { mutableStateOf<List<Position>?>(null) }
    val collapse       = remember { Animatable(0f) }

    // Merge animation state.
    val mergeFlash    = remember { mutableStateOf<MergeFlash?>(null) }
    // Advanced once for every merge flash.
    val mergeFlashSeq = remember { mutableLongStateOf(0L) }
    val flashProgress = remember { Animatable(0f) }
    // End cell and heat of the last merge: the fused tile travels in from there.
    val lastMergeEnd  = remember { mutableStateOf<Position?>(null) }
    val lastMergeHeat = remember { mutableFloatStateOf(0f) }

    // The dispose block and the effects read the latest callbacks instead of the ones captured at
    // first composition.
    val latestOnMerge = rememberUpdatedState(onMerge)
    val latestOnPowerUpUsed = rememberUpdatedState(onPowerUpUsed)

    // The collapse finishes before onMerge is called; clearing pendingMerge relaunches this
    // effect, which then returns at once.
    LaunchedEffect(pendingMerge.value) {
        runMergeAnimation(reduceMotion, collapse, latestOnMerge.value, pendingMerge, mergeFlashSeq, mergeFlash, lastMergeEnd, lastMergeHeat)
    }

    // Keyed on the flash's seq, so each new flash restarts the decay.
    LaunchedEffect(mergeFlash.value?.seq) { runMergeFlash(flashProgress, mergeFlash) }

    // If the board leaves composition while a merge is still pending, the merge is applied.
    DisposableEffect(Unit) { PendingMergeDisposable(pendingMerge, latestOnMerge) }

    // ── Power-up / swap animation state ───────────────────────────────────────
    // Cells picked for the armed power-up.
    val powerTargets = remember { mutableStateListOf<Position>() }
    // Changing or clearing the power-up discards any cells already picked.
    LaunchedEffect(armed) { clearPowerTargets(powerTargets) }

    val powerAnim = remember { mutableStateOf<PowerAnim?>(null) }
    val swapAnim  = remember { mutableStateOf<SwapAnim?>(null) }
    val hammerProgress = remember { Animatable(0f) }
    val magnetProgress = remember { Animatable(0f) }
    val swapProgress   = remember { Animatable(0f) }

    // This is the first cell picked for a Swap that is still waiting for its second tap.
    val swapSource = if (armed == PowerUp.Swap) powerTargets.firstOrNull() else null

    val animating = pendingMerge.value != null || powerAnim.value != null || swapAnim.value != null

    LaunchedEffect(powerAnim.value) {
        runPowerAnimation(reduceMotion, latestOnPowerUpUsed.value, hammerProgress, magnetProgress, powerAnim)
    }
    LaunchedEffect(swapAnim.value) { swapAnimation(swapProgress, swapAnim) }

    // ── Gestures ──────────────────────────────────────────────────────────────
    // Keyed on board and pitch, so the handler restarts whenever the board or its geometry changes.
    val connectGestures = Modifier.pointerInput(
        board,
        pitch,
        ConnectGesturesHandler(
            rows, columns, pitch, cellSize, board, dragPoint, selectionPath,
            onConnect, onPreviewChange, onMergeConfirmed, pendingMerge,
        ),
    )

    // Keyed on the armed power-up as well, so the tap handler always sees the current one.
    val tapGestures = if (armed == null) Modifier else Modifier.pointerInput(
        armed,
        board,
        pitch,
        reduceMotion,
        block = TapGesturesHandler(
            pitch, cellSize, columns, rows, board, armed, onArmConsumed, powerAnim,
            onPowerUpInvalid, powerTargets, onPowerUpUsed, reduceMotion, swapAnim,
        ),
    )

    // Branch order matters: a disabled board and running animations block input first, and
    // power-up mode gives taps priority over drags.
    val gestureModifier = when {
        !inputEnabled -> Modifier
        animating -> Modifier
        armed != null -> tapGestures
        else -> connectGestures
    }

    // ── Outer board surface ───────────────────────────────────────────────────
    // Theme-colored card with border and shadow from DorteniaColors.
    val cardShape = RoundedCornerShape(Tokens.boardCornerRadius)
    // The shadow is drawn unclipped outside the card, then clip keeps the background and border
    // inside the rounded shape, and the padding insets the grid by edge.
    val boardModifier = Modifier
        .size(boardWidth + edge * 2, boardHeight + edge * 2)
        .shadow(
            elevation    = Tokens.boardElevation,
            shape        = cardShape,
            clip         = false,
            ambientColor = colors.boardShadow,
            spotColor    = colors.boardShadow,
        )
        .clip(cardShape)
        .background(colors.surface)
        .border(1.dp, colors.border, cardShape)
        .padding(edge)

    Box(
        contentAlignment = Alignment.TopStart,
        modifier         = boardModifier,
    ) {
        // The board is laid out left-to-right regardless of the app's layout direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { BoardLayers(boardWidth, boardHeight, gestureModifier, rows, columns, board, cellSize, pitch, selectionPath, dragPoint, reduceMotion, swapProgress, hammerProgress, magnetProgress, swapSource, letterSize, pendingMerge.value != null, collapse, pendingMerge.value?.last(), resultId, crownValue, waveIds, swapAnim, powerAnim, pendingMerge, lastMergeEnd, lastMergeHeat, mergeFlash, flashProgress) }
    }
}

/**
 * Maps a touch offset in pixels to a cell. With size 50 and pitch 54, x = 120 gives column 2 with
 * an offset of 12, which is inside the cell, while x = 105 gives column 1 with an offset of 51,
 * which falls in the gap and returns null.
 */
private fun cellAt(x: Float, y: Float, size: Float, pitch: Float, cols: Int, rows: Int): Position? {
    // toInt truncates toward zero, so without this check a small negative offset would map to row
    // or column 0.
    if (x < 0f || y < 0f) return null
    val col = (x / pitch).toInt()
    val row = (y / pitch).toInt()
    if (col >= cols || row >= rows) return null
    // Touches in the gap between cells hit no cell.
    if (x - col * pitch > size || y - row * pitch > size) return null
    // Position takes the row first.
    return Position(row, col)
}
