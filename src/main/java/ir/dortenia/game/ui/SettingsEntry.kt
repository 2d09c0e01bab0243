/*
 * Draws two home-screen decorations: a round settings chip with a vector gear, and a background
 * field of faint number tiles that drift on a looping timer. The gear is built as one even-odd
 * path, drawn as a shadow first and then filled with a depth brush. DriftingTiles reads the
 * reduce-motion flag and the colours from composition locals. When reduced motion is on, no
 * animation runs and each tile holds a fixed offset set by its own phase.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ─────────────────────────────────────────────────────────────────────────────
// Settings entry
// ─────────────────────────────────────────────────────────────────────────────

/** A small round gear chip that opens the theme settings. */
@Composable
internal fun SettingsEntry(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = LocalDorteniaColors.current
    val label = stringResource(R.string.theme_settings_open)
    // Clipping comes before background and clickable, so both the fill and the press ripple stay
    // inside the circle.
    Box(
        modifier
            .size(Tokens.settingsEntrySize)
            .clip(CircleShape)
            .background(c.surfaceVariant)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(Tokens.settingsIconSize)) { gear(c.textPrimary) }
    }
}

/**
 * A classic gear — an even-odd compound of a toothed disc and a round hub, so
 * the hole punches through without needing a save/restore layer.
 */
fun DrawScope.gear(color: Color) {
    val w = size.width
    val h = size.height
    val cx = w * 0.5f
    val cy = h * 0.5f
    // All radii are fractions of the width only, centred on the canvas. A 24px canvas gives an
    // outer radius of 11.28, an inner of 8.88 and a hole of 3.6.
    val outer = w * 0.47f
    val inner = w * 0.37f
    val hole = w * 0.15f
    val teeth = 8

    val disc = Path()
    // The range 0..16 is inclusive, giving 17 points 22.5° apart. The last point returns to angle
    // 2π, the start. Even indices sit on the outer radius and odd ones on the inner, so the zigzag
    // forms 8 teeth.
    for (i in 0..teeth * 2) {
        val a = i / (teeth * 2.0) * 2.0 * PI
        val r = (if (i % 2 == 0) outer else inner).toDouble()
        val x = (cos(a) * r).toFloat() + cx
        val y = (r * sin(a)).toFloat() + cy
        if (i == 0) disc.moveTo(x, y) else disc.lineTo(x, y)
    }
    disc.close()
    // The hub oval lies inside the toothed outline. Under EvenOdd its area is covered twice and is
    // left unfilled, which punches the hole.
    disc.addOval(Rect(cx - hole, cy - hole, cx + hole, cy + hole))
    disc.fillType = PathFillType.EvenOdd

    // The shadow is drawn before the fill so the gear sits on top of it.
    iconShadow(disc, color)
    drawPath(disc, depthBrush(color))
}

// ─────────────────────────────────────────────────────────────────────────────
// Tiny decoratives
// ─────────────────────────────────────────────────────────────────────────────

// (fx, fy) in fractions of the available area
internal data class Drift(
    val fx: Float,
    val fy: Float,
    val size: Int,
    val amp: Float,
    val phase: Float,
    val value: Long,
)

/**
 * A quiet field of merged tiles drifting in the background —
 * a faint echo of the game itself, in the selected skin.
 * Held still when the user asks for reduced motion.
 */
@Composable
internal fun DriftingTiles(modifier: Modifier = Modifier) {
    // remember keeps the same six tile specs across recompositions.
    val tiles = remember {
        listOf(
            Drift(0.12f, 0.22f, 46, 14f, 0.00f, 2L),
            Drift(0.82f, 0.30f, 60, 18f, 0.35f, 8L),
            Drift(0.20f, 0.74f, 54, 16f, 0.60f, 16L),
            Drift(0.86f, 0.80f, 44, 12f, 0.15f, 4L),
            Drift(0.70f, 0.58f, 40, 20f, 0.85f, 32L),
            Drift(0.30f, 0.46f, 36, 15f, 0.50f, 64L),
        )
    }
    val reduce = LocalReduceMotion.current
    val c = LocalDorteniaColors.current

    // Under reduced motion this is null, so no infinite transition is created and phase reads as 0
    // below.
    val phase = if (reduce) null else rememberInfiniteTransition(label = "drift")
        .animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 9000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "phase",
        )

    BoxWithConstraints(modifier) {
        // Constraints are in pixels. They are turned back into Dp through density for offset.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val density = LocalDensity.current
        tiles.forEach { d ->
            val t = 2f * PI.toFloat() * ((phase?.value ?: 0f) + d.phase)
            // The horizontal drift is sin(t), and the vertical is cos at 0.6 times the rate. With
            // phase 0 and d.phase 0.25, t is π/2, so dx equals amp and dy is about 0.59·amp.
            val dx = kotlin.math.sin(t) * d.amp
            val dy = kotlin.math.cos(t * 0.6f) * d.amp
            // Maps cos from −1..1 onto 0..1, so alpha ranges from 0.075 to 0.115. At t = 0, delta
            // is 1 and alpha is 0.115.
            val delta = (kotlin.math.cos(t) + 1f) / 2f
            BackgroundTile(
                value = d.value,
                size = d.size.dp,
                colors = c,
                modifier = Modifier.offset(
                    x = with(density) { (w * d.fx + dx).toDp() },
                    y = with(density) { (h * d.fy + dy).toDp() },
                ),
                alpha = 0.075f + 0.04f * delta,
            )
        }
    }
}

/** One background tile of [value] in the [colors] skin, [size] square, drawn at [alpha]. */
@Composable
private fun BackgroundTile(value: Long, size: Dp, colors: DorteniaColors, modifier: Modifier, alpha: Float) {
    val visual = colors.tileVisual(value)
    Box(
        modifier
            .size(size)
            .alpha(alpha)
            .clip(RoundedCornerShape(Tokens.tileCornerRadius))
            .background(visual.background),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = NumberFormatter.formatTile(value),
            color = visual.content,
            fontSize = (size.value * Tokens.tileFontFraction).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
