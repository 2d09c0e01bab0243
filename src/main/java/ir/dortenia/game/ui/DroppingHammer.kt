/*
 * Animation helpers for tiles on a grid board drawn with Compose. The layer helpers turn an
 * animation progress value from 0 to 1 into translation, scale and alpha, and they add to or
 * multiply the existing values so several can stack in one graphicsLayer block. The draw helpers
 * paint flash circles, and the hammer composable shows a falling icon. Every position follows one
 * rule: the cell origin is (column × step, row × step), and adding cell / 2 gives the centre.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import ir.dortenia.game.engine.Position
import ir.dortenia.game.ui.theme.Tokens

/** Offsets the layer by the cell difference between [destination] and (fromCol, fromRow),
 *  easing to zero as [p] reaches 1. */
internal fun GraphicsLayerScope.moveTranslation(p: Animatable<Float, *>, destination: Position, fromCol: Int, fromRow: Int, step: Dp) {
    // The factor shift runs from 1 down to 0. For example, with destination column 3, fromCol 1,
    // step 80px and p 0.25, translationX gains 2 × 80 × 0.75 = 120px, and the gain reaches 0 at p
    // = 1.
    val shift = 1f - p.value
    translationX += (destination.column - fromCol) * step.toPx() * shift
    translationY += (destination.row - fromRow) * step.toPx() * shift
}

/** Scale pop: grows from 1 to 1.12 over the first half of [p], then holds. */
internal fun GraphicsLayerScope.scaleFromHalf(p: Animatable<Float, *>) {
    // At p = 0.25 the scale is 1 + 0.5 × 0.12 = 1.06, and from p = 0.5 onward the clamp holds it
    // at 1.12.
    val s = 1f + (p.value / 0.5f).coerceIn(0f, 1f) * 0.12f
    scaleX *= s
    scaleY *= s
}

/** Same pop, reaching 1.12 at p = 0.8. */
internal fun GraphicsLayerScope.scaleFromEightTenths(p: Animatable<Float, *>) {
    val s = 1f + (p.value / 0.8f).coerceIn(0f, 1f) * 0.12f
    scaleX *= s
    scaleY *= s
}

/** Slides the layer by (dCol, dRow) cells while shrinking and fading it out; done at p = 0.8. */
internal fun GraphicsLayerScope.slideAndFade(p: Animatable<Float, *>, dCol: Int, dRow: Int, step: Dp) {
    // At p = 0.4, k is 0.5, so the layer has moved half the offset and scale and alpha are both
    // 0.5. Alpha is assigned, not multiplied, so it replaces any alpha set earlier.
    val k = (p.value / 0.8f).coerceIn(0f, 1f)
    translationX += dCol * step.toPx() * k
    translationY += dRow * step.toPx() * k
    val remaining = 1f - k
    scaleX *= remaining
    scaleY *= remaining
    alpha = remaining
}

/**
 * This is a fixed scale with no progress input, matching the peak of the pop helpers.
 */
internal fun GraphicsLayerScope.hoverScale() {
    scaleX *= Tokens.swapLiftScale
    scaleY *= Tokens.swapLiftScale
}

/** Merge flash: layered radial impact with a stroked rim at higher heats.
 *  Heat scales strength and rim presence. */
internal fun DrawScope.drawMergeFlash(flash: MergeFlash, p: Float, step: Dp, cell: Dp) {
    if (p <= 0f) return
    val cellPx = cell.toPx()
    val cx = flash.at.column * step.toPx() + cellPx / 2f
    val cy = flash.at.row * step.toPx() + cellPx / 2f
    val maxR = cellPx * (0.6f + 0.8f * flash.heat)
    // Radius grows as p falls while alpha shrinks. With heat 1, a 100px cell and p 0.5: maxR is
    // 140, r is 45 + 140 × 0.5 × 0.55 = 83.5, and alpha is 0.38.
    val r = cellPx * Tokens.mergeFlashStartRadius + maxR * (1f - p) * Tokens.mergeFlashGrowRadius
    val fill = Tokens.impactFlash.copy(alpha = p * (Tokens.mergeFlashAlpha + flash.heat * Tokens.mergeFlashAlphaHeat))
    drawCircle(fill, radius = r, center = Offset(cx, cy))
    if (flash.heat > Tokens.mergeRingHeatThreshold) {
        // The ring alpha ramps from 0 at heat 0.5 up to p at heat 1.
        val ringA = ((flash.heat - 0.5f) / 0.5f) * p
        drawCircle(
            color = Tokens.impactFlash.copy(alpha = 0.55f * ringA),
            radius = r * 1.4f,
            center = Offset(cx, cy),
            style = Stroke(width = cellPx * 0.055f),
        )
    }
}

/** Hammer impact flash: rises from h=0.42 to a peak at h=0.5, then fades out by h=1. */
internal fun DrawScope.drawHammerFlash(anim: PowerAnim.Hammer, h: Float, step: Dp, cell: Dp) {
    val rise = ((h - 0.42f) / 0.08f).coerceIn(0f, 1f)
    val fall = 1f - ((h - 0.50f) / 0.50f).coerceIn(0f, 1f)
    // At h = 0.46, rise is 0.5 and fall is 1, so knock is 0.5 and alpha is 0.4. At h = 0.75, knock
    // is 0.5 again.
    val knock = rise * fall
    if (knock <= 0f) return
    val cx = anim.target.column * step.toPx() + cell.toPx() / 2f
    val cy = anim.target.row * step.toPx() + cell.toPx() / 2f
    drawCircle(
        color = Tokens.impactFlash.copy(alpha = 0.80f * knock),
        radius = cell.toPx() * 0.60f,
        center = Offset(cx, cy),
    )
}

/** Falling hammer — shown above the target tile while the drop animation plays. */
@Composable
internal fun DroppingHammer(target: Position, progress: Animatable<Float, AnimationVector1D>, step: Dp, cell: Dp) {
    val size = cell * 1.4f
    // The pad is -0.2 × cell, so the larger icon stays centred on the tile and overhangs each
    // side.
    val pad = (cell - size) / 2f
    Box(
        modifier = Modifier
            .offset(step * target.column + pad, step * target.row + pad)
            .size(size)
            .graphicsLayer {
                val p = progress.value
                // In the first half the icon drops from 1.4 cells above to rest; in the second
                // half it fades out.
                val phase1 = (p / 0.5f).coerceIn(0f, 1f)
                translationY = -cell.toPx() * 1.4f * (1f - phase1)
                val phase2 = ((p - 0.5f) / 0.5f).coerceIn(0f, 1f)
                alpha = 1f - phase2
            },
        contentAlignment = Alignment.Center,
    ) {
        // Reuse the power-up icon
        PowerUpIcon(PowerUp.Hammer, Tokens.hammerColor, size)
    }
}
