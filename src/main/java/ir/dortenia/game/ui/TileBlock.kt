/*
 * Draws a game tile as a rounded square whose fill and text colors come from the theme's colors
 * for the tile's numeric value. A vertical sheen gradient is layered over the fill, and a label
 * sized from the tile's width sits on top. A separate centered hint text uses the shared token
 * size.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.ui.theme.Tokens
import ir.dortenia.game.ui.theme.LocalDorteniaColors

/**
 * Centered, medium-weight text at the power-up hint size, tinted with the caller's color.
 */
@Composable
internal fun HintText(text: String, color: Color) {
	Text(
		text = text,
		color = color,
		fontSize = Tokens.powerUpHintTextSize,
		fontWeight = FontWeight.Medium,
		textAlign = TextAlign.Center,
	)
}

/**
 * The label's font is 0.35 of the tile's size, so a 64.dp tile gets a 22.4.sp label.
 */
@Composable
fun TileBlock(
	value: Long,
	size: Dp,
	modifier: Modifier = Modifier,
	cornerRadius: Dp = Tokens.tileCornerRadius,
) {
	val colors = LocalDorteniaColors.current
	// Both the tile's fill and its label color come from the value.
	val visual = colors.tileVisual(value)
	// The caller's modifier comes first, so its padding or offset applies outside the clipped
	// area. Clipping before the background keeps the fill inside the rounded corners.
	Box(
		modifier = modifier
			.size(size)
			.clip(RoundedCornerShape(cornerRadius))
			.background(visual.background),
		contentAlignment = Alignment.Center,
	) {
		// Subtle top sheen so the tile isn't a flat rectangle.
		Box(
			Modifier
				.matchParentSize()
				.background(
					Brush.verticalGradient(
						listOf(
							colors.tileSheen,
							Color.Transparent,
						),
					),
				),
		)
		// Label text scales with the tile size.
		TileLabel(
			value = value,
			fontSize = (Tokens.tileFontFraction * size.value).sp,
			color = visual.content,
			unitAlpha = colors.tileLabelUnitAlpha,
		)
	}
}
