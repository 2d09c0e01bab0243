/*
 * Draws the game board as a stack of layers in a top-left-aligned box: playable empty cells, the
 * selection path connector, one tile view per board tile, and canvas overlays for hammer and
 * merge-flash effects. Each cell sits at column times cellStep and row times cellStep. Animation
 * progress values and the swap, power, drop and flash states come in from the caller and are only
 * read here. For each tile, at most one layer block is chosen, and the tile view is told whether
 * that layer counts as a claim.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.times
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.Position

// Lays out the board's empty cells, path connector, tiles and the swap, power and merge overlays.
@Composable
internal fun BoardLayers(
    width: Dp,
    height: Dp,
    modifier: Modifier,
    rows: Int,
    columns: Int,
    board: Board,
    cellSize: Dp,
    cellStep: Dp,
    path: SnapshotStateList<Position>,
    dragPoint: MutableState<Offset?>,
    reduceMotion: Boolean,
    swapProgress: Animatable<Float, *>,
    hammerProgress: Animatable<Float, AnimationVector1D>,
    magnetProgress: Animatable<Float, *>,
    swapSource: Position?,
    fontSize: TextUnit,
    mergePending: Boolean,
    collapse: Animatable<Float, AnimationVector1D>,
    chainEnd: Position?,
    resultId: Long,
    crownValue: Long?,
    waveIds: Set<Long>,
    swapAnimState: MutableState<SwapAnim?>,
    powerAnimState: MutableState<PowerAnim?>,
    pendingMerge: MutableState<List<Position>?>,
    lastMergeEnd: MutableState<Position?>,
    lastMergeHeat: MutableFloatState,
    mergeFlashState: MutableState<MergeFlash?>,
    flashProgress: Animatable<Float, *>,
) {
    // Later children are drawn over earlier ones, so the order of the blocks below sets the
    // stacking, with the dropping hammer on top.
    Box(
        modifier = Modifier.size(width, height).then(modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Empty cells.
        for (r in 0 until rows) {
            for (c in 0 until columns) {
                if (board.isPlayable(r, c)) {
                    // Unplayable cells get no background. With a cellStep of 40dp, cell (2, 1)
                    // lands at x 40dp, y 80dp.
                    EmptyCell(cellSize, c * cellStep, r * cellStep)
                }
            }
        }
        // The selection path.
        if (path.isNotEmpty()) PathConnector(path = path, dragPoint = dragPoint, step = cellStep, cellSize = cellSize, reduceMotion = reduceMotion)

        // Tiles.
        val activeSwap = swapAnimState.value
        // Both animation states are read once, so every tile in this pass tests against the same
        // values.
        val activePower = powerAnimState.value
        for ((pos, tile) in board.tiles()) {
            // Keying by tile id keeps each tile's remembered state with that tile as it moves
            // between cells.
            key(tile.id) {
                val r = pos.row
                val c = pos.column
                // A swapping tile's layer takes precedence over the power animations.
                var hasClaim = true
                // The first matching branch wins. A tile in an active swap ignores any power
                // animation, and the swap source is used only when no animation applies.
                val claim: (GraphicsLayerScope.() -> Unit)? = when {
                    activeSwap != null && (tile.id == activeSwap.idA || tile.id == activeSwap.idB) -> {
                        // Tile idA animates with cellA and any other matched tile with cellB.
                        val at = if (tile.id == activeSwap.idA) activeSwap.cellA else activeSwap.cellB
                        ({ moveTranslation(swapProgress, at, c, r, cellStep) })
                    }
                    activePower is PowerAnim.Hammer && tile.id == activePower.targetId -> {
                        // The hammer's target gets a layer but isn't reported as claimed.
                        hasClaim = false
                        ({ scaleFromHalf(hammerProgress) })
                    }
                    // A magnet source already on the target cell gets the target layer. Others get
                    // row and column deltas toward it: from (3, 1) to target (1, 3), dc is 2 and
                    // dr is -2.
                    activePower is PowerAnim.Magnet && activePower.sourceIds.contains(tile.id) -> {
                        if (pos == activePower.target) ({ scaleFromEightTenths(magnetProgress) })
                        else { val dc = activePower.target.column - pos.column; val dr = activePower.target.row - pos.row;
                            ({ slideAndFade(magnetProgress, dc, dr, cellStep) }) }
                    }
                    // The swap source gets a reset layer and is reported as claimed.
                    pos == swapSource -> ({ hoverScale() })
                    else -> {
                        hasClaim = false
                        null
                    }
                }
                // Wave tiles are staggered by their distance from the top-right corner.
                val cascadeDelay = if (waveIds.contains(tile.id)) (pos.row + (columns - 1 - pos.column)) * 28 else -1
                TileView(
                    tile = tile,
                    cellSize = cellSize,
                    step = cellStep,
                    fontSize = fontSize,
                    row = r,
                    column = c,
                    selected = path.contains(pos),
                    collapsing = mergePending && pendingMerge.value?.contains(pos) == true,
                    collapse = collapse,
                    targetRow = chainEnd?.row ?: pos.row,
                    targetColumn = chainEnd?.column ?: pos.column,
                    spawnFromRow = if (tile.id == resultId) lastMergeEnd.value?.row else null,
                    spawnFromColumn = if (tile.id == resultId) lastMergeEnd.value?.column else null,
                    resultHeat = if (tile.id == resultId) lastMergeHeat.floatValue else 0f,
                    fx = claim,
                    fxGlow = hasClaim,
                    crowned = crownValue != null && tile.value == crownValue,
                    waveDelayMs = cascadeDelay,
                )
            }
        }

        // Hammer effect (overlaid above the tiles).
        val hammer = powerAnimState.value as? PowerAnim.Hammer
        // The hammer overlay is skipped under reduceMotion. The merge flash below has no such check.
        if (hammer != null && !reduceMotion) {
            Canvas(Modifier.fillMaxSize()) { drawHammerFlash(anim = hammer, h = hammerProgress.value, step = cellStep, cell = cellSize) }
        }
        // Merge flash (overlaid above the tiles).
        val flash = mergeFlashState.value
        if (flash != null) {
            Canvas(Modifier.fillMaxSize()) { drawMergeFlash(flash = flash, p = flashProgress.value, step = cellStep, cell = cellSize) }
        }
        // The dropping hammer, drawn last.
        if (!reduceMotion) {
            val dropHammer = powerAnimState.value as? PowerAnim.Hammer
            // Reads the power state again and draws the hammer falling onto its target above both
            // overlays.
            if (dropHammer != null) DroppingHammer(dropHammer.target, hammerProgress, cellStep, cellSize)
        }
    }
}
