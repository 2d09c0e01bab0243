/*
 * Draws two overlays for the game screen: a coin-reward pill and a banner for an armed power-up.
 * Both read the reduce-motion and colour locals. With reduced motion the pill's transitions become
 * zero-length fades, and the banner starts at full scale. The reward pill is a BoxScope extension
 * because it pins itself to the top centre of the enclosing Box.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.Tokens
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import kotlin.ranges.coerceIn

/** Pulls back a little before leaving, like the platform's anticipate interpolator (tension 2). */
private val AnticipateEasing = Easing { t -> t * t * (3f * t - 2f) }

/** The reward pill's distance below the top of the screen, clear of the status area. */
private val StatusToRewardGap = 96.dp

/**
 * Coin-reward pill: the coin icon beside the formatted reward. The last non-null
 * [reward] is kept so the pill still has content while it hides.
 */
@Composable
private fun BoxScope.CoinRewardPopup(reward: Int?) {
    val reduceMotion = LocalReduceMotion.current
    val c = LocalDorteniaColors.current
    // This is written during composition, and only when a reward is present. After a reward of 25
    // turns to null, the pill keeps showing 25 while it animates out. The initial 0 never shows,
    // because the pill starts hidden.
    var lastReward by remember { mutableStateOf(0) }
    if (reward != null) lastReward = reward

    // On enter, the pill starts half its own height below its resting spot and springs up with a
    // bounce. On exit, it moves half its height upward while fading. The fade and the slide share
    // boardDismissDurationMs, so they end together.
    AnimatedVisibility(
        visible = reward != null,
        enter = if (reduceMotion) fadeIn(tween(0)) else fadeIn(tween(150)) +
            slideInVertically(
                initialOffsetY = { it / 2 },
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessMediumLow,
                ),
            ),
        exit = if (reduceMotion) fadeOut(tween(0)) else fadeOut(
            tween(
                Tokens.boardDismissDurationMs,
                easing = AnticipateEasing,
            ),
        ) + slideOutVertically(
            targetOffsetY = { -it / 2 },
            animationSpec = tween(Tokens.boardDismissDurationMs, easing = AnticipateEasing),
        ),
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = StatusToRewardGap),
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(Tokens.buttonCornerRadius))
                .background(c.surfaceElevated)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoinIcon()
            Text(
                text = stringResource(R.string.coin_reward, NumberFormatter.format(lastReward)),
                color = c.textPrimary,
                fontSize = Tokens.rewardTextSize,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Banner shown while a power-up is armed: its icon, name and hint in an outlined pill. */
@Composable
internal fun ArmingBanner(up: PowerUp) {
    val reduceMotion = LocalReduceMotion.current
    val c = LocalDorteniaColors.current
    // Pops in with a springy scale unless motion is reduced.
    val pop = remember(up) { Animatable(if (reduceMotion) 1f else 0.6f) }
    // Keyed the same as the Animatable. The animation restarts exactly when a new one is created.
    LaunchedEffect(up) {
        if (!reduceMotion) pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
    }
    // Both lookups are exhaustive over PowerUp. A new power-up needs a title string here and a
    // hint string below.
    val title = stringResource(
        when (up) {
            PowerUp.Hammer -> R.string.powerup_hammer
            PowerUp.Swap -> R.string.powerup_swap
            PowerUp.Magnet -> R.string.powerup_magnet
        },
    )
    val hint = stringResource(
        when (up) {
            PowerUp.Hammer -> R.string.powerup_hint_hammer
            PowerUp.Swap -> R.string.powerup_hint_swap
            PowerUp.Magnet -> R.string.powerup_hint_magnet
        },
    )
    Row(
        modifier = Modifier
            .graphicsLayer {
                scaleX = pop.value
                scaleY = pop.value
                // A damping ratio of 0.5 makes the spring overshoot past 1. The scale may briefly
                // exceed 1, but alpha is clamped to stay valid. For example, alpha starts at 0.6
                // and settles at 1.
                alpha = pop.value.coerceIn(0f, 1f)
            }
            .clip(RoundedCornerShape(percent = 50))   // pill-shaped ends
            .background(c.surfaceVariant)
            .border(1.dp, c.border, RoundedCornerShape(percent = 50))
            .padding(start = 6.dp, top = 5.dp, end = 16.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PowerUpIcon(
            powerUp = up,
            color = up.color,
            size = Tokens.armBannerIconSize,
        )
        // The title uses the power-up's own colour, while the hint uses the secondary text colour.
        // Each is limited to one line so the pill keeps a single row height.
        Text(
            text = title,
            color = up.color,
            fontSize = Tokens.topActionTextSize,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
        Text(
            text = hint,
            color = c.textSecondary,
            fontSize = Tokens.powerUpHintTextSize,
            maxLines = 1,
        )
    }
}
