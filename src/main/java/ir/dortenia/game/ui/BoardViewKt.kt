/*
 * Fits a cols-by-rows grid of square cells into the space it is given, holds the state for
 * drag-path selection, merge, power-up and swap animations, and draws a themed card that passes
 * everything to boardContentLayer with a left-to-right layout. A drag builds selectionPath cell by
 * cell. When the drag ends with more than one cell, the path is copied into dragPath, which starts
 * an effect that runs the snap animation and only then reports the path through onPathChanged.
 * When a power-up is active, taps replace drags: Swap stores its first tapped cell and passes the
 * second to onTapPower. All gestures are switched off while any path, power or swap animation is
 * running.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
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
 * @param enabled When false, the board ignores touch input.
 */
@Composable
fun BoxWithConstraintsScope.boardViewContent(
    spacing: Dp,
    cols: Int,
    rows: Int,
    onPathChanged: (List<Position>) -> Unit,
    powerUp: PowerUp?,
    onPowerUpChanged: (PowerUp?) -> Unit,
    board: Board,
    onDragStart: (Position) -> Unit,
    onDragMove: (Position) -> Unit,
    onDragEnd: () -> Unit,
    onTapPower: (Position) -> Unit,
    onTapCancel: () -> Unit,
    enabled: Boolean,
    colors: DorteniaColors,
    tick: Long,
    seed: Long?,
    selectedPositions: Set<Position>,
) {
    // Board padding is removed from both sides of each axis before sizing the cells and added back
    // on both sides for the card size.
    val edge = Tokens.boardPadding

    val availableW  = maxWidth  - edge * 2
    val availableH  = maxHeight - edge * 2
    // Each cell gets an equal share of what is left after the gaps between cells, for example
    // (300dp - 4dp * 4) / 5 = 56.8dp for 5 columns.
    val cellByWidth = (availableW - spacing * (cols - 1)) / cols
    val cellByHeight = (availableH - spacing * (rows - 1)) / rows
    // The smaller of the two sizes keeps the cells square and fits both axes, so the other axis
    // has leftover space.
    val cellPx      = minOf(cellByWidth, cellByHeight)

    // Pitch is the distance from one cell's origin to the next; cellAt divides touch offsets by
    // it.
    val pitch       = cellPx + spacing
    // With 5 columns of 56.8dp and 4dp spacing this gives 284 + 16 = 300dp, the available width
    // again.
    val boardWidth  = cellPx * cols + spacing * (cols - 1)
    val boardHeight = cellPx * rows + spacing * (rows - 1)
    // Letters are 35% of the cell size, with the dp value reused as sp, so a 56.8dp cell gives
    // about 19.9sp.
    val letterSize  = (0.35f * cellPx.value).sp

    // Read once here and handed down to the board content.
    val reduceMotion = LocalReduceMotion.current

    // ── Path selection state ──────────────────────────────────────────────────
    val selectionPath  = remember { mutableStateListOf<Position>() }

    // Null means the current drag did not start on a cell, and onDrag then ignores every move.
    val dragStart      = remember { mutableStateOf<Position?>(null) }
    // Holds a finished path only from drag end until its effect clears it.
    var dragPath by remember { mutableStateOf<List<Position>?>(null) }
    val mergeTarget    = remember { mutableStateOf<Position?>(null) }
    val snapProgress   = remember { Animatable(0f) }

    // While a finished path is being animated, pathActive also blocks new gestures through
    // animating.
    val pathActive      = dragPath != null

    // dragPath is only assigned when the selection has more than one cell, so last() has an
    // element.
    val pathLast        = dragPath?.last()

    // Merge animation state.
    val mergeOriginX  = remember { mutableFloatStateOf(0f) }
    var mergeFlash by remember { mutableStateOf<MergeFlash?>(null) }
    // Advanced once for every finished path.
    val mergeSeq      = remember { mutableLongStateOf(0L) }
    val dissolveProgress  = remember { Animatable(0f) }

    // Keyed on the flash's seq, so each new flash restarts the dissolve from 0 to 1.
    LaunchedEffect(mergeFlash?.seq) {
        if (mergeFlash != null) {
            dissolveProgress.snapTo(0f)
            dissolveProgress.animateTo(1f)
        }
    }

    // The snap animation finishes before onPathChanged is called. Setting dragPath to null
    // relaunches this effect, which then returns at once.
    LaunchedEffect(dragPath) {
        val path = dragPath ?: return@LaunchedEffect
        mergeFlash = null
        mergeTarget.value = path.last()
        if (reduceMotion) {
            snapProgress.snapTo(1f)
        } else {
            snapProgress.snapTo(0f)
            snapProgress.animateTo(1f)
        }
        mergeSeq.longValue += 1
        // Clearing dragPath before the callback turns pathActive off and unblocks gestures.
        dragPath = null
        onPathChanged(path)
    }

    // The dispose block reads the latest callback instead of the one captured at first
    // composition.
    val latestOnPathChanged by rememberUpdatedState(onPathChanged)
    DisposableEffect(Unit) {
        onDispose {
            // If the board leaves composition while a path is still pending, an empty list is
            // reported instead.
            if (dragPath != null) latestOnPathChanged(emptyList())
        }
    }

    // ── Power-up / special tile swap animation state ──────────────────────────
    // Cells picked for the active power-up.
    val pendingPending = remember { mutableStateListOf<Position>() }
    // Changing or clearing the power-up discards any cells already picked.
    LaunchedEffect(powerUp) { pendingPending.clear() }

    var powerAnim by remember { mutableStateOf<PowerAnim?>(null) }

    var swapAnim by remember { mutableStateOf<SwapAnim?>(null) }
    val powerAnimProgress = remember { Animatable(0f) }
    val powerFadeProgress = remember { Animatable(0f) }
    val swapAnimProgress  = remember { Animatable(0f) }

    // This is the first cell picked for a Swap that is still waiting for its second tap.
    val swapSource = if (powerUp == PowerUp.Swap && pendingPending.size == 1) {
        pendingPending.first()
    } else null

    val animating = pathActive || powerAnim != null || swapAnim != null

    // With reduceMotion both progress values stay at 0. The fade runs only after the main
    // animation ends, and afterwards onPowerUpChanged(null) leaves power-up mode.
    LaunchedEffect(powerAnim) {
        if (powerAnim == null) return@LaunchedEffect
        powerAnimProgress.snapTo(0f)
        powerFadeProgress.snapTo(0f)
        if (!reduceMotion) {
            powerAnimProgress.animateTo(1f)
            powerFadeProgress.animateTo(1f)
        }
        powerAnim = null
        onPowerUpChanged(null)
    }

    // This animation runs even with reduceMotion. It calls no callback and only clears itself,
    // which unblocks gestures.
    LaunchedEffect(swapAnim) {
        if (swapAnim == null) return@LaunchedEffect
        swapAnimProgress.snapTo(0f)
        swapAnimProgress.animateTo(1f)
        swapAnim = null
    }

    // ── Gestures ──────────────────────────────────────────────────────────────
    val connectGestures = Modifier.pointerInput(board) {
        // Keyed on board, so the detector restarts whenever the board changes.
        detectDragGestures(
            onDragStart = { offset ->
                val cell = cellAt(offset.x, offset.y, cellPx.toPx(), pitch.toPx(), cols, rows)
                dragStart.value = cell
                selectionPath.clear()
                if (cell != null) {
                    // A path starts only when the touch begins on a cell.
                    selectionPath.add(cell)
                    onDragStart(cell)
                }
            },
            onDrag = { change, _ ->
                val cell = cellAt(change.position.x, change.position.y, cellPx.toPx(), pitch.toPx(), cols, rows)
                if (cell != null && dragStart.value != null && selectionPath.lastOrNull() != cell) {
                    // Only a repeat of the last cell is filtered, so moving back onto an earlier
                    // cell appends it again.
                    selectionPath.add(cell)
                    onDragMove(cell)
                }
            },
            onDragEnd = {
                if (selectionPath.size > 1) dragPath = selectionPath.toList()
                selectionPath.clear()
                dragStart.value = null
                onDragEnd()
            },
            onDragCancel = {
                selectionPath.clear()
                dragStart.value = null
            },
        )
    }

    // Keyed on powerUp as well, so the tap handler always sees the current power-up.
    val tapGestures = Modifier.pointerInput(powerUp, board) {
        detectTapGestures { offset ->
            val cell = cellAt(offset.x, offset.y, cellPx.toPx(), pitch.toPx(), cols, rows)
            // A tap in a gap or in the padding clears any picked cells and cancels.
            if (cell == null) {
                pendingPending.clear()
                onTapCancel()
                return@detectTapGestures
            }
            // Swap needs two taps: the first only stores the source, and the second falls through
            // to onTapPower with the target cell.
            if (powerUp == PowerUp.Swap && pendingPending.isEmpty()) {
                pendingPending.add(cell)
                return@detectTapGestures
            }
            pendingPending.clear()
            onTapPower(cell)
        }
    }

    // Branch order matters: a disabled board and running animations block input first, and
    // power-up mode gives taps priority over drags.
    val gestureModifier = when {
        !enabled -> Modifier
        animating -> Modifier
        powerUp != null -> tapGestures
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
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { boardContentLayer(boardWidth, boardHeight, gestureModifier, rows, cols, board, cellPx, pitch, selectionPath, dragStart, reduceMotion, swapAnimProgress, powerAnimProgress, powerFadeProgress, swapSource, letterSize, pathActive, snapProgress, pathLast, tick, seed, selectedPositions, swapAnim, powerAnim, dragPath, mergeTarget, mergeOriginX, mergeFlash, dissolveProgress) }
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
