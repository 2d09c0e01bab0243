/*
 * Draws the game-over dialog card. It shows the final score and how it compares with the best
 * score, then offers ways to go on: an ad button while an ad is ready or busy, a coin-paid
 * continue when the player has enough coins, and otherwise a buy-coins prompt, plus a give-up
 * link. GameOverCard works out isNewBest and canContinue on each composition and passes the record
 * decision to RecordProgress. Every action goes out through callbacks, so the card keeps no game
 * state apart from its entry scale animation.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.Tokens
import ir.dortenia.game.ui.theme.LocalDorteniaColors

@Composable
internal fun GameOverCard(
    gameOver: GameOver,
    coins: Long,
    best: Long,
    onContinue: () -> Unit,
    onGiveUp: () -> Unit,
    adReady: Boolean,
    adBusy: Boolean,
    onWatchAd: () -> Unit,
    onBuyCoins: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    val reduceMotion = LocalReduceMotion.current

    // Card pops in from a slightly smaller scale unless motion is reduced
    val scale = remember { Animatable(if (reduceMotion) 1f else 0.92f) }
    // Keyed on Unit, so the pop-in runs once when the card enters composition, not on each
    // recomposition. With reduced motion the Animatable already starts at 1f, so there is nothing
    // to animate.
    LaunchedEffect(Unit) {
        if (!reduceMotion) {
            scale.animateTo(1f, spring(dampingRatio = 0.9f, stiffness = 1400f))
        }
    }

    // A zero score never counts as a record, and because the check uses >=, a tie does count: a
    // finalScore of 120 with a best of 120 is shown as a new best.
    val isNewBest = gameOver.finalScore > 0L && gameOver.finalScore >= best
    // Exact coverage is enough: 50 coins against a cost of 50 can continue, while 49 coins fall
    // through to the buy-coins branch.
    val canContinue = coins >= gameOver.continueCost

    Column(
        modifier = Modifier
            .padding(Tokens.screenPadding)
            .widthIn(max = Tokens.dialogMaxWidth)
            .graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
            }
            .clip(RoundedCornerShape(Tokens.dialogCornerRadius))
            .background(colors.surfaceElevated)
            .padding(horizontal = Tokens.dialogPadding, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(ir.dortenia.game.R.string.game_over_eyebrow),
            color = colors.textSecondary,
            fontSize = Tokens.dialogBodySize,
            letterSpacing = 0.4.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = NumberFormatter.format(gameOver.finalScore),
            color = if (isNewBest) colors.celebration else colors.textPrimary,
            fontSize = 46.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-1.5).sp,
            lineHeight = 46.sp,
        )
        Spacer(Modifier.height(12.dp))
        RecordProgress(isNewBest, gameOver.finalScore, best)
        Spacer(Modifier.height(24.dp))

        // The button stays visible while busy and only changes its label, and the click guard
        // ignores taps in that state, so the layout does not jump while an ad is loading or
        // playing.
        if (adReady || adBusy) {
            PrimaryTactileButton(
                text = stringResource(
                    if (adBusy) ir.dortenia.game.R.string.game_over_watch_ad_busy
                    else ir.dortenia.game.R.string.game_over_watch_ad
                ),
                onClick = { if (!adBusy) onWatchAd() },
                horizontalPadding = 36.dp,
                verticalPadding = 14.dp,
                minWidth = 220.dp,
            )
            Spacer(Modifier.height(7.dp))
            Text(
                text = stringResource(ir.dortenia.game.R.string.game_over_watch_ad_sub),
                color = colors.celebration,
                fontSize = Tokens.questChipTextSize,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(14.dp))
        }

        if (canContinue) {
            val continueText = stringResource(
                ir.dortenia.game.R.string.game_over_continue,
                NumberFormatter.format(gameOver.continueCost.toLong()),
            )
            // Only adReady demotes the coin continue to a neutral style so the ad stays the single
            // primary action. When adBusy is set without adReady, the coin continue keeps its
            // primary style.
            if (adReady) {
                NeutralTactileButton(
                    text = continueText,
                    onClick = onContinue,
                    minWidth = 220.dp,
                )
            } else {
                PrimaryTactileButton(
                    text = continueText,
                    onClick = onContinue,
                    horizontalPadding = 36.dp,
                    minWidth = 220.dp,
                )
            }
        } else {
            // Not enough coins: the continue button is replaced by a buy-coins action, and a note
            // below it shows the continue cost.
            NeutralTactileButton(
                text = stringResource(ir.dortenia.game.R.string.game_over_buy_coins),
                onClick = onBuyCoins,
                minWidth = 220.dp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(
                    ir.dortenia.game.R.string.game_over_need_coins,
                    NumberFormatter.format(gameOver.continueCost.toLong()),
                ),
                color = colors.textSecondary,
                fontSize = Tokens.questChipTextSize,
            )
        }

        Spacer(Modifier.height(18.dp))
        QuietTextAction(stringResource(ir.dortenia.game.R.string.game_over_give_up), onGiveUp)
    }
}

@Composable
private fun RecordProgress(isNewBest: Boolean, score: Long, best: Long) {
    val colors = LocalDorteniaColors.current
    // There are three outcomes. A new record with an earlier best above zero shows that earlier
    // best, and a non-record shows the current best. When best is 0 nothing is shown, so a score
    // of 80 against a best of 0 shows no line, even though it counts as a new best.
    val text = if (isNewBest && best > 0L) {
        stringResource(
            ir.dortenia.game.R.string.game_over_new_record_prev,
            NumberFormatter.format(best),
        )
    } else if (!isNewBest && best > 0L) {
        stringResource(ir.dortenia.game.R.string.game_over_best_is, NumberFormatter.format(best))
    } else {
        null
    }

    if (text != null) {
        Text(
            text = text,
            color = if (isNewBest) colors.celebration else colors.textSecondary,
            fontSize = Tokens.dialogBodySize,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun QuietTextAction(text: String, onClick: () -> Unit) {
    val colors = LocalDorteniaColors.current
    Text(
        text = text,
        color = colors.textSecondary,
        fontSize = Tokens.questChipTextSize,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .clickable(
                interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
