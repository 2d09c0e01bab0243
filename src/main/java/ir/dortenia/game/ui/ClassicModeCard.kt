/*
 * Draws the home screen's card for the classic mode: a header with the mode name and a small board
 * picture, the best score, a slider between two score milestones, and buttons to start or resume
 * play. Colors come from the theme's composition local. The card keeps no state; it only calls the
 * caller's callbacks when a button is tapped.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

// ── Classic mode card ──────────────────────────────────────────────────────

@Composable
internal fun ClassicModeCard(
    best: Long, intro: Float, prevMilestone: Long, nextMilestone: Long,
    hasRun: Boolean, onContinue: () -> Unit, onNewGame: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    // One shape serves both clip and border, so the outline follows the clipped rounded corners
    // exactly.
    val shape = RoundedCornerShape(Tokens.modeCardCornerRadius)
    // Padding comes last in the chain, so it insets the content inside the painted background and
    // border.
    Column(
        modifier = Modifier
            .widthIn(max = Tokens.dialogMaxWidth)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surfaceElevated)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header row: mode label, flexible gap, board miniature
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ModeLabel(stringResource(R.string.home_mode_classic), colors.primary)
            // The weighted spacer takes all leftover row width, pushing the miniature to the row's
            // end edge.
            Spacer(Modifier.weight(1f))
            ShapeMiniature(CLASSIC_BOARD, false, Modifier.size(width = 22.dp, height = 30.dp))
        }
        BestScoreHero(best, intro)
        InfiniteRewardSlider(best, prevMilestone, nextMilestone)
        Spacer(Modifier.height(6.dp))
        // With a saved run, the prominent button resumes it and starting over becomes the quieter
        // action. Otherwise, starting a new game is the only button, shown as primary.
        if (hasRun) {
            PrimaryButton(stringResource(R.string.continue_game), onContinue)
            QuietAction(stringResource(R.string.new_game), onNewGame)
        } else {
            PrimaryButton(stringResource(R.string.new_game), onNewGame)
        }
    }
}
