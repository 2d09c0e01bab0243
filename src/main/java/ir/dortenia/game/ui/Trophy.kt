/*
 * Draws a gold trophy on a DrawScope with every coordinate a fixed fraction of the current width
 * or height, so the shape scales to any canvas. Parts are painted bowl, handles, stem, base,
 * plinth, then highlight, so later parts cover earlier ones where they overlap.
 */
package ir.dortenia.game.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import ir.dortenia.game.ui.theme.Tokens

// Gold trophy cup with two handles, a stem, a base, a plinth and a soft highlight,
// scaled to the current draw size.
fun DrawScope.trophy() {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    // With no start or end given, the gradient spans the whole draw height, so the bowl, stem and
    // base share one continuous shading.
    val gold = Brush.verticalGradient(listOf(Tokens.trophyGold, Tokens.trophyGoldDark))

    // Cup bowl
    val top = h * 0.18f
    val cupHalf = w * 0.27f
    val bottom = h * 0.52f
    val left = cx - cupHalf
    val right = cx + cupHalf
    // A straight rim, then two curves meeting at the bottom centre; for a 100 by 100 canvas the
    // rim runs from x 23 to 77 at y 18, and the point sits at (50, 52).
    val bowl = Path().apply {
        moveTo(left, top)
        lineTo(right, top)
        quadraticTo(cx + cupHalf * 0.85f, bottom, cx, bottom)
        quadraticTo(cx - cupHalf * 0.85f, bottom, left, top)
        close()
    }
    drawPath(bowl, gold)

    // Handles
    val handleStroke = Stroke(width = w * 0.055f)
    val inset = w * 0.04f
    val handleTop = top - h * 0.01f
    val handleW = w * 0.18f
    val handleH = h * 0.24f
    // Starts at the top and sweeps clockwise round the right side; at width 100 the box begins at
    // x 73, four units inside the rim end.
    drawArc(
        color = Tokens.trophyGoldDark,
        startAngle = -90f,
        sweepAngle = 190f,
        useCenter = false,
        topLeft = Offset(right - inset, handleTop),
        size = Size(handleW, handleH),
        style = handleStroke,
    )
    // Mirrors the right handle with a counter-clockwise sweep; at width 100 the box spans x 9 to
    // 27, again ending four units inside the rim.
    drawArc(
        color = Tokens.trophyGoldDark,
        startAngle = -90f,
        sweepAngle = -190f,
        useCenter = false,
        topLeft = Offset(left - w * 0.14f, handleTop),
        size = Size(handleW, handleH),
        style = handleStroke,
    )

    // Stem
    val stemH = h * 0.16f
    // Starts slightly above the bowl's bottom point so no gap shows, and ends at 0.66 of the
    // height, where the base begins.
    drawRoundRect(
        brush = gold,
        topLeft = Offset(cx - w * 0.05f, bottom - h * 0.02f),
        size = Size(w * 0.1f, stemH),
        cornerRadius = CornerRadius(w * 0.02f),
    )

    // Base
    val baseCorner = w * 0.03f
    // The 0.18 width offset used here is exactly half of the 0.36 width, which keeps the base
    // centred.
    drawRoundRect(
        brush = gold,
        topLeft = Offset(cx - handleW, h * 0.66f),
        size = Size(w * 0.36f, h * 0.1f),
        cornerRadius = CornerRadius(baseCorner),
    )

    // Plinth
    drawRoundRect(
        color = Tokens.trophyGoldDark,
        topLeft = Offset(cx - w * 0.24f, h * 0.78f),
        size = Size(w * 0.48f, h * 0.06f),
        cornerRadius = CornerRadius(baseCorner),
    )

    // Highlight on the bowl
    drawRoundRect(
        color = Color.White.copy(alpha = 0.3f),
        topLeft = Offset(cx - cupHalf * 0.55f, top + h * 0.05f),
        size = Size(cupHalf * 0.28f, stemH),
        cornerRadius = CornerRadius(inset),
    )
}
