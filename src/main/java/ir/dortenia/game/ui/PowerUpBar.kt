/*
 * Draws the power-up bar: for every power-up it reads the cost from PowerupCosts, compares it with
 * the coin balance, and shows a round button with a Canvas-drawn glyph above a cost badge. Each
 * button sends its affordability through one callback, and the bar routes that to onArm or
 * onUnaffordable. The armed button gets a border and a spring scale. The glyphs are DrawScope
 * extensions chosen by the enum: the hammer is painted in a rotated canvas that is saved and
 * restored, the swap is two stroked arrows, and the magnet is a stroked U path whose pole ends use
 * the theme's primary text color.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.config.PowerupCosts
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlin.math.cos
import kotlin.math.sin

/** The cost of [powerUp] out of this configuration. */
fun PowerupCosts.costOf(powerUp: PowerUp): Int = when (powerUp) {
    // The when is an expression over the enum, so it must be exhaustive; a new PowerUp entry will
    // not compile until it is added here, in color, in the string lookup and in PowerUpIcon.
    PowerUp.Hammer -> hammer
    PowerUp.Swap -> swap
    PowerUp.Magnet -> magnet
}

/** The accent color of the power-up. */
val PowerUp.color: Color
    get() = when (this) {
        PowerUp.Hammer -> Tokens.hammerColor
        PowerUp.Swap -> Tokens.swapColor
        PowerUp.Magnet -> Tokens.magnetColor
    }

/**
 * The bar of three power-up buttons: Hammer / Swap / Magnet. Shows each button's coin
 * cost as a small coin+number badge; a power-up the player can't afford dims and, when tapped, calls
 * [onUnaffordable]; the one currently armed is highlighted.
 */
@Composable
fun PowerUpBar(
    coins: Long,
    costs: PowerupCosts,
    armed: PowerUp?,
    onArm: (PowerUp) -> Unit,
    onUnaffordable: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Tokens.powerUpBarGap, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buttons appear in the enum's declaration order, because entries lists the constants in
        // that order.
        PowerUp.entries.forEach { powerUp ->
            val cost = costs.costOf(powerUp)
            // The Int cost is widened to Long for the comparison; equality counts as affordable,
            // so 50 coins against a cost of 50 arms the power-up.
            val affordable = coins >= cost
            PowerUpButton(
                powerUp = powerUp,
                cost = cost,
                affordable = affordable,
                armed = armed == powerUp,
                onPress = { canAfford -> if (canAfford) onArm(powerUp) else onUnaffordable() },
            )
        }
    }
}

/**
 * One circular button with its badge; it holds no state beyond the scale animation and the
 * remembered interaction source.
 */
@Composable
private fun PowerUpButton(
    powerUp: PowerUp,
    cost: Int,
    affordable: Boolean,
    armed: Boolean,
    onPress: (Boolean) -> Unit,
) {
    // The armed state shows a halo and a gentle scale.
    val armScale by animateFloatAsState(
        targetValue = if (armed) 1.12f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "armScale",
    )
    val colors = LocalDorteniaColors.current
    // The resolved name becomes the circle's content description, because the glyph is drawn on a
    // Canvas and carries no text of its own.
    val word = stringResource(
        when (powerUp) {
            PowerUp.Hammer -> R.string.powerup_hammer
            PowerUp.Swap -> R.string.powerup_swap
            PowerUp.Magnet -> R.string.powerup_magnet
        },
    )

    // Alpha on the whole column dims the icon and the badge together, while clicks still go
    // through.
    Column(
        modifier = Modifier.alpha(if (affordable) 1f else Tokens.powerUpDisabledAlpha), // a disabled style, not disabled-grey
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Remembered so the same source survives recomposition; with indication set to null below,
        // a tap shows no ripple.
        val interaction = remember { MutableInteractionSource() }
        // graphicsLayer comes before clip, background and border, so all of them grow by up to 12%
        // while armed; layout size stays at powerUpButtonSize, so neighbouring buttons do not
        // shift.
        Box(
            modifier = Modifier
                .size(Tokens.powerUpButtonSize)
                .graphicsLayer { scaleX = armScale; scaleY = armScale }
                .clip(CircleShape)
                .background(colors.surfaceVariant)
                .semantics { contentDescription = word }
                .then(
                    if (armed) Modifier.border(2.5.dp, colors.selectionHighlight, CircleShape)
                    else Modifier,
                )
                .clickable(interactionSource = interaction, indication = null, onClick = { onPress(affordable) }),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph uses the power-up's accent color from the color extension above.
            PowerUpIcon(powerUp = powerUp, color = powerUp.color, size = Tokens.powerUpIconSize)
        }
        Spacer(Modifier.height(5.dp))
        // Cost badge: the coin glyph and the number.
        CostBadge(cost = cost)
    }
}

@Composable
private fun CostBadge(cost: Int) {
    val colors = LocalDorteniaColors.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(colors.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoinIcon(13.dp)
        // The cost is widened to Long to match NumberFormatter's input.
        Text(
            text = NumberFormatter.format(cost.toLong()),
            color = colors.textPrimary,
            fontSize = Tokens.powerUpCostTextSize,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A crisp vector glyph for each power-up, drawn in Canvas (no emoji, no icon font). */
@Composable
fun PowerUpIcon(powerUp: PowerUp, color: Color, size: Dp) {
    // Composition locals can only be read in the composable body, not inside the Canvas draw
    // lambda, so the magnet's pole color is captured here.
    val poleEnd = LocalDorteniaColors.current.textPrimary
    Canvas(modifier = Modifier.size(size)) {
        when (powerUp) {
            PowerUp.Hammer -> drawHammer(color)
            PowerUp.Swap -> drawSwap(color)
            PowerUp.Magnet -> drawMagnet(color, poleEnd)
        }
    }
}

/** A hammer: a wooden handle, a head in the power-up color with a highlight band, and a star
 *  spark. The whole tool sits tilted, like one mid-swing. Drawn in a rotated context, then restored. */
private fun DrawScope.drawHammer(tint: Color) {
    // Using the smaller side keeps every shape inside a non-square canvas; the center is taken
    // from each axis separately.
    val s = size.minDimension
    val cx = size.width / 2f
    val cy = size.height / 2f
    // The draw size is stored so the finally block can put it back along with the canvas state.
    val save = drawContext.size
    val canvas = drawContext.canvas
    // save is paired with restore in finally, so the -16° rotation never leaks into later drawing
    // in the same scope, even if a draw call throws.
    canvas.save()
    try {
        // Tilt the whole tool like a swing — rotate about the center, then paint flat.
        drawContext.transform.rotate(-16f, Offset(cx, cy))

        // ---- Handle: a wooden shaft shaded across its width ----
        val handleThickness = s * 0.16f
        // The head spans 0.13s to 0.47s vertically; the shaft starts at 0.30s + 0.0408s ≈ 0.34s,
        // inside that span, and the head painted later covers the join. For s = 100 the shaft runs
        // from 34.08 to 92 and is 16 wide.
        val handleTop = s * 0.30f + s * 0.34f * 0.12f
        val handleBottom = s * 0.92f
        val handleRadius = handleThickness * 0.5f
        drawRoundRect(
            brush = Brush.horizontalGradient(listOf(Tokens.hammerWood, Tokens.hammerWoodDark)),
            topLeft = Offset(cx - handleThickness / 2f, handleTop),
            size = Size(handleThickness, handleBottom - handleTop),
            cornerRadius = CornerRadius(handleRadius),
        )

        // ---- Head: a block in the power-up color, lighter at the top and darker at the bottom,
        // with a lit band near its top edge so it reads as 3D metal rather than a flat rectangle.
        val headW = s * 0.66f
        val headH = s * 0.34f
        val headLeft = cx - headW / 2f
        // The head is centered on 0.30s; with headH = 0.34s its top is 0.13s.
        val headTop = s * 0.30f - headH / 2f
        val headRadius = headH * 0.32f
        // Body fill (color → darker at the bottom).
        drawRoundRect(
            brush = Brush.verticalGradient(
                listOf(lerp(tint, Color.White, 0.20f), tint, lerp(tint, Color.Black, 0.24f)),
            ),
            topLeft = Offset(headLeft, headTop),
            size = Size(headW, headH),
            cornerRadius = CornerRadius(headRadius),
        )
        // Top bevel highlight (the lit edge).
        drawRoundRect(
            color = lerp(tint, Color.White, 0.60f).copy(alpha = 0.9f),
            topLeft = Offset(headLeft + headW * 0.08f, headTop + headH * 0.12f),
            size = Size(headW * 0.84f, headH * 0.22f),
            cornerRadius = CornerRadius(headH * 0.12f),
        )

        // ---- Spark: a small 5-point star flash on the head ----
        val sparkCx = cx
        // The spark sits a little below the head's center, at 0.30s + 0.0204s, with an outer
        // radius of 0.102s and an inner radius of 0.0442s.
        val sparkCy = s * 0.30f + headH * 0.06f
        val sparkR = headH * 0.30f
        drawPath(
            starPath(Offset(sparkCx, sparkCy), sparkR, headH * 0.13f),
            Color.White.copy(alpha = 0.95f),
        )
    } finally {
        // Restoring also resets the transform set by rotate, because that rotation was applied to
        // this canvas after save.
        canvas.restore()
        drawContext.size = save
    }
}

/** A star path with [points] tips centered at [center] — used as the hammer's flash. */
private fun starPath(center: Offset, outer: Float, inner: Float, points: Int = 5): Path {
    // The path alternates outer and inner radii across points × 2 vertices, each π / points apart;
    // with 5 points that gives 10 vertices 36° apart.
    val path = Path()
    val total = points * 2
    for (i in 0 until total) {
        val r = if (i % 2 == 0) outer else inner
        // The -π/2 offset puts the first, outer vertex straight up, since screen y grows downward.
        val ang = (Math.PI / points * i - Math.PI / 2).toFloat()
        val x = center.x + cos(ang) * r
        val y = center.y + r * sin(ang)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing joins the last inner vertex back to the first tip, so the fill has no gap.
    path.close()
    return path
}

/** Two opposed arrows between two slots — exchange. Expressed as line + arrowheads. */
private fun DrawScope.drawSwap(tint: Color) {
    val s = size.minDimension
    // The stroke is 15.5% of the side, so line weight scales with the icon.
    val stroke = s * 0.155f
    // Upper arrow (pointing right).
    drawSwapArrow(this, tint, stroke, s, yFrac = 0.35f, leftFrac = 0.26f, rightFrac = 0.76f)
    // Lower arrow (pointing left).
    drawSwapArrow(this, tint, stroke, s, yFrac = 0.65f, leftFrac = 0.74f, rightFrac = 0.24f)
}

/**
 * Draws a shaft from leftFrac to rightFrac with a chevron at the rightFrac end; leftFrac may be
 * the larger value, which makes the arrow point left.
 */
private fun drawSwapArrow(
    scope: DrawScope,
    tint: Color,
    stroke: Float,
    s: Float,
    yFrac: Float,
    leftFrac: Float,
    rightFrac: Float,
) {
    val y = s * yFrac
    val startX = s * leftFrac
    val endX = s * rightFrac
    scope.drawLine(tint, Offset(startX, y), Offset(endX, y), strokeWidth = stroke, cap = StrokeCap.Round)
    // dir points back toward the start, so the chevron opens behind the tip. For the upper arrow,
    // 0.76s > 0.26s gives dir = -1 and the wings reach back to 0.605s.
    val dir = if (endX > startX) -1f else 1f
    // The head length equals the stroke width, so both wings are 45° and scale with the icon.
    val headLen = stroke
    scope.drawLine(tint, Offset(endX, y), Offset(endX + dir * headLen, y - headLen), strokeWidth = stroke, cap = StrokeCap.Round)
    scope.drawLine(tint, Offset(endX, y), Offset(endX + dir * headLen, y + headLen), strokeWidth = stroke, cap = StrokeCap.Round)
}

/** A U-shaped magnet icon with its pole ends drawn in [poleEnd]. */
private fun DrawScope.drawMagnet(tint: Color, poleEnd: Color) {
    val s = size.minDimension
    val left = s * 0.24f
    val right = s * 0.76f
    val top = s * 0.17f
    val bottom = s * 0.80f
    // midR is 0.26s, so the arc's bounding rect is a circle of that radius centered at (0.5s,
    // 0.43s), and midY = 0.43s is where the straight legs meet the arc.
    val midR = (right - left) / 2f
    val midY = top + midR
    val body = Path().apply {
        moveTo(left, bottom)
        lineTo(left, midY)
        // Starting at 180° with a 180° sweep traces the top half from the left leg over to the
        // right leg; forceMoveTo = false joins the arc to the left leg without a gap.
        arcTo(Rect(left, top, right, top + 2f * midR), 180f, 180f, false)
        lineTo(right, bottom)
    }
    val stroke = s * 0.175f
    drawPath(
        path = body,
        color = tint,
        style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    // The pole ends repaint the last 0.13s of each leg at the same width, over the tint; their
    // round caps extend half a stroke past the bottom, as the body's caps do.
    val endLen = s * 0.13f
    drawLine(poleEnd, Offset(left, bottom - endLen), Offset(left, bottom), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(poleEnd, Offset(right, bottom - endLen), Offset(right, bottom), strokeWidth = stroke, cap = StrokeCap.Round)
}
