package ir.dortenia.game.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/** The single reusable "game button" — concrete colors, two-layer up/down (EDGE–FACE) on press. */
@Composable
fun TactileButton(
    text: String,
    onClick: () -> Unit,
    face: Color,
    lip: Color,
    label: Color,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 28.dp,
    verticalPadding: Dp = 14.dp,
    textSize: TextUnit = Tokens.buttonTextSize,
    fontWeight: FontWeight = FontWeight.Bold,
    minWidth: Dp = Dp.Unspecified,
    lipHeight: Dp = Tokens.buttonLipHeight,
    enabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
) {
    // Read once per composition, so toggling reduce motion retargets the sink animation on the
    // next recomposition.
    val reduceMotion = LocalReduceMotion.current
    val tileSheen = LocalDorteniaColors.current.tileSheen
    val shape = RoundedCornerShape(Tokens.buttonCornerRadius)
    // Remembered so the pressed state survives recomposition; the same source feeds clickable,
    // which is what drives the pressed flag.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The face sinks by the full lipHeight only while pressed and enabled; with reduce motion on
    // it stays at 0, so a press gives no visual travel. The underdamped spring (0.45) overshoots
    // slightly before settling.
    val sinkDp by animateDpAsState(
        targetValue = if (pressed && enabled && !reduceMotion) lipHeight else 0.dp,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f), label = "tactilePress",
    )

    // A layered tile: the `lip` (EDGE) slab sits full-size BEHIND the `face` (FACE) layer, which is
    // pushed DOWN by the stick-out depth on press and compresses toward the edge. Because the whole
    // tile (slab included) is clipped to the rounded shape, the slab bottom is rounded — no outer
    // ring. The onClick rides the tile (Box wraps + clickable underneath) so the full area is tappable
    // and the press restricts to the rounded shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(lip)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Bottom padding of lipHeight exposes a lipHeight-tall strip of the lip slab below the
        // face; the offset then moves the face down into that strip. Clamping to 0..lipHeight
        // keeps spring overshoot from pushing the face past the slab bottom, so at full press the
        // face covers the strip and the edge disappears.
        Box(
            modifier = Modifier
                .then(if (minWidth != Dp.Unspecified) Modifier.widthIn(min = minWidth) else Modifier)
                .padding(bottom = lipHeight)
                .offset { IntOffset(0, sinkDp.coerceIn(0.dp, lipHeight).roundToPx()) }
                .clip(shape)
                .background(face),
            contentAlignment = Alignment.Center,
        ) {
            // Glossy tile: a top-down sheen lifts the face so the button reads as a raised material.
            Box(modifier = Modifier.matchParentSize().background(Brush.verticalGradient(listOf(tileSheen, Color.Transparent))))
            // The 8.dp gap only appears when leading emits content, since spacedBy puts no space
            // around a lone Text.
            Row(
                modifier = Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading?.invoke()
                // A single line keeps the button height fixed at padding plus one text line;
                // longer labels are cut rather than wrapped.
                Text(text = text, color = label, fontSize = textSize, fontWeight = fontWeight, maxLines = 1)
            }
        }
    }
}

/** Primary variant — for the screen's main action. */
@Composable
fun PrimaryTactileButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 28.dp,
    verticalPadding: Dp = 14.dp,
    textSize: TextUnit = Tokens.buttonTextSize,
    fontWeight: FontWeight = FontWeight.Bold,
    minWidth: Dp = Dp.Unspecified,
    leading: (@Composable () -> Unit)? = null,
) {
    // Passes leading by name because lipHeight and enabled sit between minWidth and leading, so
    // the defaults for those two apply.
    val colors = LocalDorteniaColors.current
    TactileButton(text, onClick, colors.primary, colors.primaryEdge, colors.onPrimary,
        modifier, horizontalPadding, verticalPadding, textSize, fontWeight, minWidth, leading = leading)
}

/** Neutral variant — quiet plate surface for secondary actions. */
@Composable
fun NeutralTactileButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 28.dp,
    verticalPadding: Dp = 14.dp,
    textSize: TextUnit = Tokens.buttonTextSize,
    fontWeight: FontWeight = FontWeight.Medium,
    minWidth: Dp = Dp.Unspecified,
    leading: (@Composable () -> Unit)? = null,
) {
    // Same positional mapping as the primary variant, with surfaceVariant as face and
    // surfaceVariantEdge as lip.
    val colors = LocalDorteniaColors.current
    TactileButton(text, onClick, colors.surfaceVariant, colors.surfaceVariantEdge, colors.textPrimary,
        modifier, horizontalPadding, verticalPadding, textSize, fontWeight, minWidth, leading = leading)
}
