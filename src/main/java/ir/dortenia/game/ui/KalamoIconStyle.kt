package ir.dortenia.game.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp

/**
 * Depth helpers for icons; every tint is derived from the caller's tint.
 */

/** Lighten toward white by [f] (0..1). */
fun Color.lighten(f: Float): Color = lerp(this, Color.White, f)

/** Darken toward black by [f] (0..1). */
fun Color.darken(f: Float): Color = lerp(this, Color.Black, f)

/**
 * Vertical depth fill: a highlight at the top, the base tint in the middle, and
 * a shadow at the bottom.
 */
fun DrawScope.depthBrush(tint: Color): Brush =
    Brush.verticalGradient(
        listOf(tint.lighten(0.24f), tint, tint.darken(0.12f)),
        startY = 0f,
        endY = size.height,
    )

/**
 * Soft offset underlay: a darker, low-alpha copy of the shape drawn slightly
 * below it.
 */
fun DrawScope.iconShadow(path: Path, tint: Color) {
    // The offset is 4% of the shorter side, so a 48 px icon's shadow sits about 1.9 px lower.
    val dy = size.minDimension * 0.04f
    // The finally block undoes the shift even if the draw throws, so later draws in this scope are
    // not offset.
    drawContext.transform.translate(left = 0f, top = dy)
    try {
        // The shadow darkens the tint by 35%, then sets alpha to 0.18, replacing the tint's own
        // alpha.
        drawPath(path, tint.darken(0.35f).copy(alpha = 0.18f))
    } finally {
        drawContext.transform.translate(left = 0f, top = -dy)
    }
}
