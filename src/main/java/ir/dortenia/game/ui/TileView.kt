/*
 * Renders one board tile as a rounded, shadowed box with a number, a sheen and an optional crown,
 * all driven by a set of animations. Row and column changes slide the tile over 190 ms; separate
 * Animatables handle a result tile's travel from its spawn origin, the scale-in on appear, the
 * collapse wave, the pick-up squash, the selection ring and the crown. The offset, layer and draw
 * lambdas receive these Animatables and read them while laying out and drawing. When reduce motion
 * is on, every value starts at or snaps to its resting state.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import ir.dortenia.game.engine.Tile
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlinx.coroutines.delay

@Composable
internal fun TileView(
    tile: Tile,
    cellSize: Dp,
    step: Dp,
    fontSize: TextUnit,
    row: Int,
    column: Int,
    selected: Boolean,
    collapsing: Boolean,
    collapse: Animatable<Float, AnimationVector1D>,
    targetRow: Int,
    targetColumn: Int,
    spawnFromRow: Int? = null,
    spawnFromColumn: Int? = null,
    resultHeat: Float = 0f,
    fx: (GraphicsLayerScope.() -> Unit)?,
    fxGlow: Boolean,
    crowned: Boolean = false,
    waveDelayMs: Int = -1
) {
    // With reduce motion on, tween lengths drop to 0 and start values are picked so the tile is
    // already at rest.
    val reduceMotion = LocalReduceMotion.current
    val colors = LocalDorteniaColors.current
    // The resting position is the step times the index, for example a step of 80 dp and column 2
    // give 160 dp.
    val targetX = step * column
    val targetY = step * row
    // Whenever row or column changes, the target moves and the tile slides there over 190 ms.
    val tileX by animateDpAsState(
        targetValue = targetX,
        animationSpec = tween(if (reduceMotion) 0 else Tokens.tileSlideMs, easing = FastOutSlowInEasing),
        label = "tileX"
    )
    val tileY by animateDpAsState(
        targetValue = targetY,
        animationSpec = tween(if (reduceMotion) 0 else Tokens.tileSlideMs, easing = FastOutSlowInEasing),
        label = "tileY"
    )
    val visual = colors.tileVisual(tile.value)
    val shape = RoundedCornerShape(Tokens.tileCornerRadius)

    // A result tile (one with a spawn origin) starts away from its slot and
    // travels back to rest once.
    val isResult = spawnFromRow != null && spawnFromColumn != null
    // remember has no keys, so the start value is fixed on first composition, and
    // LaunchedEffect(Unit) plays the travel only once per tile.
    val travel = remember {
        Animatable(if (isResult && !reduceMotion) 1f else 0f)
    }
    LaunchedEffect(Unit) {
        if (!reduceMotion && isResult) {
            travel.animateTo(0f, tween(Tokens.tileSlideMs, easing = Tokens.gameplayEasing))
        }
    }

    val pop: SpringSpec<Float> = spring(Tokens.popDampingRatio, Tokens.popStiffness)
    // Tiles with a wave delay take part in the collapse wave instead of popping in.
    val inWave = waveDelayMs >= 0 && !reduceMotion && !isResult

    // Appearance: a result tile starts smaller the hotter it is and springs in with
    // more bounce; a plain spawn uses the shared pop spring.
    val appear = remember {
        // A plain spawn starts at 0.7. A result with heat 0 starts at 0.4, and one with heat 1
        // starts at 0.28. Wave tiles start at 1 because the wave handles their entrance.
        Animatable(
            if (reduceMotion || inWave) 1f
            else if (isResult) 0.4f - Tokens.resultPopScaleHeat * resultHeat
            else 0.7f
        )
    }
    LaunchedEffect(Unit) {
        if (!reduceMotion && !inWave) {
            val spec: SpringSpec<Float> = if (isResult) {
                // A lower damping ratio gives more overshoot, so heat 1 gives 0.32 against 0.42
                // for heat 0, with the same stiffness as pop.
                spring(Tokens.resultPopDamping - resultHeat * Tokens.resultPopDampingHeat, Tokens.popStiffness)
            } else {
                pop
            }
            appear.animateTo(1f, spec)
        }
    }

    // Pick-up squash: on selection pop to the pick-up scale and settle back;
    // on deselection ease back to 1.
    val pickUp = remember { Animatable(1f) }
    LaunchedEffect(selected) {
        if (!reduceMotion) {
            if (!selected) {
                pickUp.animateTo(1f, tween(80, easing = Tokens.gameplayEasing))
            } else {
                // Changing selected cancels the previous effect, and snapping to 1 first restarts
                // the squash from rest instead of from a half-finished value.
                pickUp.snapTo(1f)
                pickUp.animateTo(Tokens.pickUpPopScale, tween(80, easing = Tokens.gameplayEasing))
                pickUp.animateTo(1f, pop)
            }
        }
    }

    // Selection ring alpha, faster in than out.
    val ringAlpha = remember { Animatable(if (selected) 1f else 0f) }
    // The ring fades in over 70 ms and out over 110 ms.
    LaunchedEffect(selected) {
        val target = if (selected) 1f else 0f
        if (reduceMotion) ringAlpha.snapTo(target)
        else ringAlpha.animateTo(target, tween(if (selected) Tokens.selectRingInMs else Tokens.selectRingOutMs, easing = Tokens.gameplayEasing))
    }

    // Crown: shown at once, except that a result tile waits 150 ms before it springs in.
    val crownIn = remember { Animatable(if (crowned && (!isResult || reduceMotion)) 1f else 0f) }
    // Removing the crown hides it at once. The value check stops a crown that is already showing
    // from playing its entrance again.
    LaunchedEffect(crowned) {
        if (!crowned) crownIn.snapTo(0f)
        else if (crownIn.value < 1f) {
            if (reduceMotion) crownIn.snapTo(1f)
            else {
                // Only result tiles wait before the crown springs in.
                if (isResult) delay(Tokens.crownDropDelayMs)
                crownIn.animateTo(1f, spring(0.42f, 650f))
            }
        }
    }

    // Collapse wave: a tile in the wave starts at 0 and springs to 1 after its delay.
    val wave = remember { Animatable(if (inWave) 0f else 1f) }
    // A negative waveDelayMs keeps the tile out of the wave. A delay of 120 waits 120 ms and then
    // springs from 0 to 1.
    LaunchedEffect(Unit) {
        if (inWave) {
            delay(waveDelayMs.toLong())
            wave.animateTo(1f, spring(0.68f, 380f))
        }
    }

    val selectedScale = if (selected) Tokens.selectedTileScale else 1f
    // Each glow level adds one glow step, so glow level 2 lifts the shadow by two steps above the
    // base elevation.
    val elevation = Tokens.tileElevation + Tokens.tileGlowStep * visual.glowLevel
    val zLift = if (selected) 6.dp else 0.dp
    // A selected tile with fxGlow gets 6 dp plus 8 dp, so 14 dp above its glow elevation.
    val shadowElevation = elevation + zLift + if (fxGlow) 8.dp else 0.dp

    Box(
        modifier = Modifier
            .zIndex(if (fxGlow) 1f else 0f)
            .offset {
                // Because the offset is a lambda, the Animatable values are read while placing the
                // tile, not while composing it.
                if (isResult) {
                    // A result tile starts on its spawn cell and travels to its slot as travel falls
                    // to 0.
                    val x = targetX + step * ((spawnFromColumn ?: column) - column) * travel.value
                    val y = targetY + step * ((spawnFromRow ?: row) - row) * travel.value
                    IntOffset(x.roundToPx(), y.roundToPx())
                } else {
                    // A collapsing tile slides toward the chain's end cell. A tile with a layer
                    // block stays on its cell, and the block moves it.
                    val pull = if (collapsing) collapse.value else 0f
                    val x = (if (fx != null) targetX else tileX) + step * (targetColumn - column) * pull
                    val y = (if (fx != null) targetY else tileY) + step * (targetRow - row) * pull
                    IntOffset(x.roundToPx(), y.roundToPx())
                }
            }
            .size(cellSize)
            .graphicsLayer {
                // The layer block reads the collapse, wave, appear and pick-up values together
                // with the selected scale each time the tile is drawn.
                // A collapsing tile shrinks and fades as it meets the end cell; a wave tile grows
                // from WAVE_START_SCALE and drops in from WAVE_DROP_FRACTION of a cell above.
                val gone = if (collapsing) collapse.value else 0f
                val w = wave.value
                val scale = appear.value * (WAVE_START_SCALE + (1f - WAVE_START_SCALE) * w) *
                    selectedScale * pickUp.value * (1f - 0.8f * gone)
                scaleX = scale
                scaleY = scale
                alpha = (1f - gone) * w.coerceIn(0f, 1f)
                translationY = -(1f - w) * cellSize.toPx() * WAVE_DROP_FRACTION
                // Invoked last, so the layer block stacks on the values set above.
                fx?.invoke(this)
            }
            .shadow(
                shadowElevation,
                shape,
                clip = false,
                ambientColor = colors.tileShadow,
                spotColor = colors.tileShadow
            )
            .clip(shape)
            .background(visual.background)
            .drawWithContent {
                // The ring is drawn with ringAlpha after the tile's content.
                drawContent()
                val ring = ringAlpha.value
                if (ring > 0f) {
                    val strokeWidth = Tokens.selectionBorderWidth.toPx()
                    // A stroke is centred on its path, so adding half its width puts the ring's
                    // outer edge exactly at the inset; the corner radius shrinks to match.
                    val outerInset = Tokens.selectionRingInset.toPx() + strokeWidth / 2f
                    val radius = (Tokens.tileCornerRadius.toPx() - outerInset).coerceAtLeast(0f)
                    drawRoundRect(
                        color = colors.selectionHighlight.copy(alpha = colors.selectionHighlight.alpha * ring),
                        topLeft = Offset(outerInset, outerInset),
                        size = Size(size.width - outerInset * 2f, size.height - outerInset * 2f),
                        cornerRadius = CornerRadius(radius, radius),
                        style = Stroke(width = strokeWidth),
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Sheen: a vertical gradient from the sheen colour to transparent, clipped to the tile shape.
        Box(
            Modifier
                .size(cellSize)
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(colors.tileSheen, Color.Transparent)
                    )
                )
        )
        // The face: the tile's number.
        TileLabel(tile.value, fontSize, visual.content, colors.tileLabelUnitAlpha)
        // Crown icon at the top of the tile, driven by crownIn.
        if (crowned) {
            // The crown is scaled to the cell: a cell of 80 dp gives a crown of 20.8 dp with 4.8
            // dp of top padding.
            val crownSize = 0.26f * cellSize
            val crownModifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 0.06f * cellSize)
                .graphicsLayer {
                    // The crown drops in from CROWN_DROP_FRACTION of a cell above, fading in over
                    // the first third and growing from 0.6 to full size.
                    val drop = crownIn.value
                    alpha = (3f * drop).coerceIn(0f, 1f)
                    translationY = (1f - drop) * -cellSize.toPx() * CROWN_DROP_FRACTION
                    val dropScale = drop * 0.4f + 0.6f
                    scaleX = dropScale
                    scaleY = dropScale
                }
            CrownIcon(crownSize, crownModifier)
        }
    }
}
