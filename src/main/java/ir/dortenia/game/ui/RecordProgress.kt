/*
 * Builds parts of the game-over screen: a graphics-layer hook that scales the card, a click gate
 * for its action, the record line, and a quiet text action for secondary choices. The record line
 * either shows a celebration chip or a bar of score measured against best. The bar's fill lives in
 * an Animatable and is passed to ProgressTrack as a lambda. LocalReduceMotion decides whether the
 * fill sweeps in or snaps to place.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

// Scales the game-over card with the animated value.
private fun GraphicsLayerScope.gameOverCardScale(scale: Animatable<Float, AnimationVector1D>) {
    // Both axes take the same value, so the card keeps its proportions while it scales.
    scaleX = scale.value
    scaleY = scale.value
}

// Runs the game-over card's action unless it is disabled.
private fun gameOverCardClick(disabled: Boolean, onClick: () -> Unit) {
    // While disabled the tap is dropped without any other effect, so repeated taps cannot fire the
    // action.
    if (!disabled) {
        onClick()
    }
}

// ---- The record line: on a new record, a celebration chip with a trophy and "New record"; otherwise a
// bar that fills with the score measured against the best.
@Composable
private fun RecordProgress(isRecord: Boolean, score: Long, best: Long) {
    val colors = LocalDorteniaColors.current
    if (isRecord) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(colors.celebration.copy(alpha = 0.16f))
                .padding(horizontal = 14.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Canvas(Modifier.size(Tokens.coinIconSize)) {
                trophy()
            }
            Text(
                stringResource(R.string.game_over_new_record),
                color = colors.celebration, fontSize = Tokens.questChipTextSize, fontWeight = FontWeight.Bold,
            )
        }
        // The early return skips the bar and its animation state entirely, so a record shows only
        // the chip.
        return
    }
    // With no best to measure against the bar stays empty.
    val fraction = if (best > 0L) (score.toFloat() / best.toFloat()).coerceIn(0f, 1f) else 0f
    val reduceMotion = LocalReduceMotion.current
    // remember reads the start value only once; under reduced motion it starts full so nothing
    // sweeps on the first frame.
    val animatedFraction = remember { Animatable(if (reduceMotion) fraction else 0f) }
    // Keyed on fraction, so a new score or best restarts the effect and cancels any running sweep.
    LaunchedEffect(fraction) {
        // Under reduced motion the bar lands at its final width at once instead of sweeping in.
        if (reduceMotion) {
            animatedFraction.snapTo(fraction)
        } else {
            // Stiffness 200 is softer than Compose's default spring, so the bar eases in slowly.
            animatedFraction.animateTo(fraction, spring(stiffness = 200f))
        }
    }
    // Passes the fill as a lambda, plus the best as tile text, a best label and a trophy icon.
    ProgressTrack(
        { animatedFraction.value },
        NumberFormatter.formatTile(best),
        stringResource(R.string.game_over_best, NumberFormatter.format(best)),
        {
            Canvas(Modifier.size(Tokens.coinIconSize)) {
                trophy()
            }
        },
    )
}

// ---- Quiet text action: a small pill that carries just text, for secondary actions; it dims while pressed.
@Composable
private fun QuietTextAction(text: String, onClick: () -> Unit) {
    val colors = LocalDorteniaColors.current
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Text(
        text, color = colors.textSecondary.copy(alpha = if (pressed) 0.55f else 1f),
        fontSize = Tokens.dialogBodySize, fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(interactionSource, null, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 10.dp),
    )
}
