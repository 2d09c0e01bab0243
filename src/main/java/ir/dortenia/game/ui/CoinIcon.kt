/*
 * Drawing helpers for the game screen's chrome: a progress-track fill and its scale for a graphics
 * layer, a round icon button, a chevron glyph, a layered coin icon and a star-shaped sparkle path.
 * The progress helpers take their values as lambdas, so they are read while drawing or laying out
 * the layer rather than while composing. Each drawing helper sizes itself from the current draw
 * area, so callers set the size through modifiers.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.ranges.coerceIn

private fun DrawScope.progressTrack(
    fraction: () -> Float,
    colors: DorteniaColors,
    glow: () -> Float,
) {
    // Fills the track up to the clamped fraction (never narrower than its height),
    // brightened toward white by the glow value.
    val p = fraction().coerceIn(0f, 1f)
    // A fraction of zero or below draws nothing at all, not even the minimum-width cap.
    if (p <= 0f) return
    val corner = size.height / 2f
    // At width 200, height 12 and fraction 0.03, the width would be 6, so max raises it to 12.
    // With the corner at half the height, the fill then shows as a circle rather than a sliver.
    drawRoundRect(
        color = lerp(colors.accent, Color.White, glow() * 0.55f),
        size = Size(max(size.width * p, size.height), size.height),
        cornerRadius = CornerRadius(corner, corner),
    )
}

// Track scale: grows by up to 35% with the given value.
private val progressTrackScale: GraphicsLayerScope.(() -> Float) -> Unit = { fraction ->
    val s = 1f + 0.35f * fraction()
    scaleX = s
    scaleY = s
}

@Composable
internal fun GameIconButton(
    onClick: () -> Unit,
    desc: String,
    glyph: @Composable () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    // Clipping comes before background and clickable, so the fill and the press indication are
    // both bounded by the circle. The border is drawn separately along the same shape.
    Box(
        modifier = Modifier
            .size(Tokens.gameHeaderButtonSize)
            .clip(CircleShape)
            .background(colors.surfaceVariant)
            .border(1.dp, colors.border, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) { glyph() }
}

// Strokes a chevron scaled to the smaller side of the draw area.
internal fun DrawScope.backChevron(color: Color) {
    // In a non-square area the glyph sits in the top-left square of side minDimension.
    val s = size.minDimension
    val chevron = Path().apply {
        // For s = 24 the points are (9.6, 5.28), (15.84, 12) and (9.6, 18.72), and the stroke is
        // 3.12 wide.
        moveTo(s * 0.40f, s * 0.22f)
        lineTo(s * 0.66f, s * 0.50f)
        lineTo(s * 0.40f, s * 0.78f)
    }
    drawPath(
        chevron,
        color,
        style = Stroke(width = s * 0.13f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

// A round coin lit from the top-left for a 3D metallic depth, dark at the rim,
// with a faint engraved ring and a dark drop-shadow.
@Composable
fun CoinIcon(size: Dp = Tokens.coinIconSize) {
    Canvas(Modifier.size(size)) {
        // The parameter named size shadows DrawScope.size, so this.size is needed to get the
        // canvas size in pixels.
        val w = this.size.width
        val h = this.size.height
        val half = minOf(w, h) / 2f
        // The radius is 88% of half the smaller side, and the centre is lifted by 6% of that half
        // to make room for the shadow below. For a 40×40 canvas: half = 20, r = 17.6, o = (20,
        // 18.8).
        val r = half * 0.88f
        val o = Offset(w / 2f, h / 2f - half * 0.06f)
        // Soft drop-shadow blob underneath.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Tokens.coinShadow, Color.Transparent),
                center = Offset(o.x, o.y + r * 0.72f),
                radius = r * 0.9f,
            ),
            radius = r * 0.9f,
            center = Offset(o.x, o.y + r * 0.72f),
        )
        // Metallic face — light top-left, dark bottom-right.
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0f to Tokens.coinHighlight,
                    0.45f to Tokens.coinFill,
                    0.86f to Tokens.coinEdge,
                    1f to Tokens.coinRim,
                ),
                center = Offset(o.x - r * 0.34f, o.y - r * 0.40f),
                radius = r * 1.55f,
            ),
            radius = r,
            center = o,
        )
        // Engraved rim ring.
        drawCircle(
            color = Tokens.coinRim.copy(alpha = 0.45f),
            radius = r,
            center = o,
            style = Stroke(width = r * 0.07f),
        )
        // Faint inner embossed ring.
        drawCircle(
            color = Tokens.coinRim.copy(alpha = 0.35f),
            radius = r * 0.6f,
            center = o,
            style = Stroke(width = r * 0.045f),
        )
        // Specular highlight.
        drawCircle(
            color = Color.White.copy(alpha = 0.7f),
            radius = r * 0.17f,
            center = Offset(o.x - r * 0.32f, o.y - r * 0.36f),
        )
    }
}

/**
 * Builds a closed four-pointed star with tips at outer radius and notches at inner radius.
 */
fun sparklePath(center: Offset, outer: Float, inner: Float): Path {
    val path = Path()
    for (i in 0 until 8) {
        // Even steps are tips and odd steps are notches, so the tips point up, right, down and
        // left.
        val radius = if (i % 2 == 0) outer else inner
        // Angles start at −π/2, which is straight up because screen y grows downward, and advance
        // 45° per step. With outer 10, inner 3 and the centre at the origin, step 0 is (0, −10)
        // and step 1 is about (2.12, −2.12).
        val angle = -PI / 2 + (i * PI / 4)
        val x = center.x + radius * cos(angle).toFloat()
        val y = center.y + radius * sin(angle).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing joins the last notch back to the top tip.
    path.close()
    return path
}
