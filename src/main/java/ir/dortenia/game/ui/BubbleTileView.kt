/*
 * Renders one board tile as a Compose box whose position and look are driven by several
 * independent Animatables, each restarted by a LaunchedEffect keyed on one input (spawn key,
 * remove flag, swap flag, tile value, selection, drop key). The offset modifier places the tile on
 * its cell, adding a slide from a previous cell or a swap toward a partner cell. The graphics
 * layer combines spawn, pop, press and removal into one uniform scale and alpha. The draw pass
 * adds a fading selection ring, and the inner bubble plays its own drop-in animation.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.times
import ir.dortenia.game.engine.Tile
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * Only the caller's animProgress and layerBlock come from outside; every other animation state is
 * remembered per tile, so it survives recomposition but resets if the composable leaves
 * composition.
 */
@Composable
internal fun TileView(
    tile: Tile,
    cellSize: Dp,
    tileSize: Dp,
    spawnKey: Long,
    col: Int,
    row: Int,
    selected: Boolean,
    moveAnim: Boolean,
    animProgress: Animatable<Float, AnimationVector1D>,
    swapCol: Int,
    swapRow: Int,
    fromCol: Int?,
    fromRow: Int?,
    liftHeight: Dp,
    layerBlock: (GraphicsLayerScope.() -> Unit)?,
    removeAnim: Boolean,
    swapping: Boolean,
    dropKey: Int,
) {
    val colors = LocalDorteniaColors.current

    val x = col * cellSize
    val y = row * cellSize

    // When col or row change, the resting position glides to the new cell instead of jumping.
    val animatedX = animateDpAsState(targetValue = x)
    val animatedY = animateDpAsState(targetValue = y)

    // Scale of the tile relative to its cell
    val sizeScale = tileSize / cellSize

    val spawnProgress = remember { Animatable(0f) }
    LaunchedEffect(spawnKey) {
        // Reset first, as the drop below does, so each new spawnKey replays the spawn.
        spawnProgress.snapTo(0f)
        spawnProgress.animateTo(1f)
    }

    val removeAnimProgress = remember { Animatable(0f) }
    LaunchedEffect(removeAnim) {
        if (removeAnim) removeAnimProgress.animateTo(1f)
    }

    val swapProgress = remember { Animatable(0f) }
    LaunchedEffect(swapping) {
        // Snapping back to 0 when a swap ends makes the next swap start from the tile's own cell.
        if (swapping) swapProgress.animateTo(1f) else swapProgress.snapTo(0f)
    }

    val popScale = remember { Animatable(1f) }
    // The key is the tile value, so any change to it replays a quick 1.1 to 1 pop.
    LaunchedEffect(tile) {
        popScale.snapTo(1.1f)
        popScale.animateTo(1f)
    }

    val pressScale = remember { Animatable(1f) }
    LaunchedEffect(selected) {
        pressScale.animateTo(if (selected) 1.06f else 1f)
    }

    // ── Tap selection ────────────────────────────────────────────────────────
    val selectedAnim = remember { Animatable(0f) }
    LaunchedEffect(selected) {
        selectedAnim.animateTo(if (selected) 1f else 0f, tween(220))
    }

    val dropProgress = remember { Animatable(0f) }
    LaunchedEffect(dropKey) {
        // Resetting to 0 first lets each new dropKey replay the drop even after a previous drop
        // finished at 1.
        dropProgress.snapTo(0f)
        dropProgress.animateTo(1f)
    }

    Box(
        modifier = Modifier
            .offset {
                // Slide in proportion to travel distance: getting from col(0) to col(3) slides 3 cells.
                val slideX = if (moveAnim) ((fromCol ?: col) * cellSize - x) * animProgress.value else 0.dp
                val slideY = if (moveAnim) ((fromRow ?: row) * cellSize - y) * animProgress.value else 0.dp

                // A swap overrides the slide; an external layer block keeps the tile on its cell
                val animX = when {
                    swapping -> lerp(x, swapCol * cellSize, swapProgress.value)
                    layerBlock == null -> animatedX.value + slideX
                    else -> x
                }
                val animYFinal = when {
                    swapping -> lerp(y, cellSize * swapRow, swapProgress.value)
                    layerBlock == null -> animatedY.value + slideY
                    else -> y
                }
                // Dp offsets are rounded to whole pixels because offset takes an IntOffset.
                IntOffset(animX.roundToPx(), animYFinal.roundToPx())
            }
            .size(cellSize)
            .graphicsLayer {
                val removeProgress = if (removeAnim) removeAnimProgress.value else 0f
                val spawn = spawnProgress.value

                // Elimination: shrink and fade
                val removeScale = 1f - 0.8f * removeProgress

                // Slight overshoot for spawn
                val overshootScale = 0.18f * spawn + 0.82f

                // For example, tileSize 36dp in a 40dp cell gives sizeScale 0.9; while selected
                // that becomes 0.9 × 1.06 ≈ 0.954, and at spawn 0 it is further multiplied by
                // 0.82.
                val scale = popScale.value * sizeScale * pressScale.value * removeScale * overshootScale
                scaleX = scale
                scaleY = scale
                alpha = (1f - removeProgress) * spawn.coerceIn(0f, 1f)

                // Spawning tiles rise into place
                translationY = -(1f - spawn) * liftHeight.toPx() * 0.28f

                // Invoked last, so the caller's block can override any property set above.
                layerBlock?.invoke(this)
            }
            .drawWithContent {
                // Selection ring drawn over the tile
                drawContent()
                val selection = selectedAnim.value
                if (selection > 0f) {
                    val strokeWidth = Tokens.selectionBorderWidth.toPx()
                    val inset = Tokens.selectionRingInset.toPx()
                    // A stroke is centred on its path, so adding half its width puts the ring's
                    // outer edge exactly at the inset.
                    val outerInset = inset + strokeWidth / 2f
                    // The corner radius shrinks by the same inset so the ring follows the tile's
                    // rounded shape, clamped so it never goes negative.
                    val radius = (Tokens.tileCornerRadius.toPx() - outerInset).coerceAtLeast(0f)
                    drawRoundRect(
                        color = colors.selectionHighlight.copy(
                            alpha = colors.selectionHighlight.alpha * selection,
                        ),
                        topLeft = Offset(outerInset, outerInset),
                        size = Size(
                            size.width - outerInset * 2f,
                            size.height - outerInset * 2f,
                        ),
                        cornerRadius = CornerRadius(radius, radius),
                        style = Stroke(width = strokeWidth),
                    )
                }
            },
    ) {
        // The bubble drops in from above, fading in quickly and growing to full size
        TileBubble(
            tile = tile,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                val drop = dropProgress.value
                // Alpha is already 1 once the drop is a third done, while the movement keeps
                // going.
                alpha = (3f * drop).coerceIn(0f, 1f)
                // The bubble starts 0.45 of a cell above its place and grows from 0.6 to full
                // scale.
                translationY = (1f - drop) * -cellSize.toPx() * 0.45f
                val dropScale = drop * 0.4f + 0.6f
                scaleX = dropScale
                scaleY = dropScale
            },
        )
    }
}
