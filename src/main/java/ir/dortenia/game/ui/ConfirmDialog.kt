/*
 * Builds a modal confirmation card drawn over a full-screen scrim, plus a small secondary-button
 * wrapper and a press-scale modifier. The dialog keeps no state of its own: the caller decides
 * when it is shown and reacts through two callbacks. Tapping the scrim or the cancel button both
 * call onCancel, and only the accent button calls onConfirm. Colors come from the LocalDorteniaColors
 * composition local and sizes from Tokens, so the card follows the current theme.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.R
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

// Scales the primary button by the animated press value, read inside the layer block.
private fun Modifier.primaryButtonScale(scale: State<Float>): Modifier =
    this.graphicsLayer {
        // Reading the state in this lambda means each new animation value only redraws the layer,
        // skipping recomposition and relayout. Both axes get the same value, so a scale of 0.95
        // shrinks the button evenly by 5 percent.
        scaleX = scale.value
        scaleY = scale.value
    }

/**
 * Fixes NeutralTactileButton at a compact 36.dp height and size 13, so every secondary action in
 * this file looks the same.
 */
@Composable
private fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
) {
    NeutralTactileButton(
        text = text,
        onClick = onClick,
        verticalPadding = 9.dp,
        textSize = 13.sp,
    )
}

/**
 * Fills the whole available area, so it covers whatever sits beneath it in the parent.
 */
@Composable
internal fun ConfirmDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Read once and shared by the scrim, the card and both texts.
    val colors = LocalDorteniaColors.current
    // Scrim; tapping it cancels.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.scrim)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onCancel,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Dialog card; its own clicks are swallowed so they don't reach cancel.
        Column(
            modifier =
                Modifier
                    .widthIn(max = Tokens.dialogMaxWidth)
                    .clip(RoundedCornerShape(Tokens.dialogCornerRadius))
                    .background(colors.surfaceElevated)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ).padding(Tokens.dialogPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.confirm_new_title),
                color = colors.textPrimary,
                fontSize = Tokens.dialogTitleSize,
                fontWeight = FontWeight.Bold,
            )
            // The fixed gaps of 14.dp and 24.dp set the vertical rhythm between title, body and
            // the button row.
            Spacer(Modifier.height(14.dp))
            Text(
                text = stringResource(R.string.confirm_new_body),
                color = colors.textSecondary,
                fontSize = Tokens.dialogBodySize,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // The buttons sit 12.dp apart, with cancel placed before confirm.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Reuses onCancel, so this button and a tap on the scrim leave the dialog the same
                // way.
                SecondaryButton(text = stringResource(R.string.cancel), onClick = onCancel)
                AccentButton(
                    text = stringResource(R.string.confirm_new_start),
                    onClick = onConfirm,
                )
            }
        }
    }
}
