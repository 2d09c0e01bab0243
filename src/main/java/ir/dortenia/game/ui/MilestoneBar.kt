/*
 * Draws a progress bar toward the next reward milestone, filling it by how far the score has moved
 * past the previous milestone. A keyed effect drives one Animatable for the fill and another for
 * the reached pulse. Remembered state records which milestone the fill belongs to, so a milestone
 * change can be told apart from a plain score change.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

/**
 * A damping ratio of 1 gives a fill that settles without overshoot.
 */
private val MilestoneFillSpring =
    spring<Float>(dampingRatio = 1f, stiffness = 400f)

@Composable
internal fun MilestoneBar(prevMilestone: Long, nextMilestone: Long, score: Long) {
    // Fraction of the way from the previous milestone to the next one.
    val target = if (nextMilestone > prevMilestone) {
        ((score - prevMilestone).toFloat() / (nextMilestone - prevMilestone).toFloat()).coerceIn(0f, 1f)
    } else {
        // If the span is zero or negative, the bar shows empty rather than dividing by zero.
        0f
    }
    // When the next milestone changes, the fill completes, the reached pulse runs and the fill
    // resets to empty before moving to the new target; with reduce motion the fill just snaps.
    val reduceMotion = LocalReduceMotion.current
    // Starting at the target means the first composition shows the current fill without animating
    // up from zero.
    val fill = remember { Animatable(target) }
    val reached = remember { Animatable(0f) }
    // Starts equal to the current milestone, so the first effect run does not treat it as a change
    // or pulse.
    var shownMilestone by remember { mutableStateOf(nextMilestone) }
    var resetPending by remember { mutableStateOf(false) }
    // The pulse runs in the composition's scope, so it keeps going when the effect restarts on new
    // keys.
    val pulseScope = rememberCoroutineScope()
    LaunchedEffect(nextMilestone, target, reduceMotion) {
        if (nextMilestone != shownMilestone) {
            // Milestone changed: finish the fill and pulse (motion only), then reset the fill empty.
            shownMilestone = nextMilestone
            if (!reduceMotion) {
                resetPending = true
                fill.animateTo(1f, tween(durationMillis = 140, easing = Tokens.gameplayEasing))
                pulseScope.launch { animateMilestoneReached(reached) }
                delay(260)
            }
            fill.snapTo(0f)
            resetPending = false
        } else if (resetPending) {
            fill.snapTo(0f)
            resetPending = false
        }
        if (!reduceMotion) fill.animateTo(target, MilestoneFillSpring) else fill.snapTo(target)
    }
    ProgressTrack(
        fraction = { fill.value },
        label = NumberFormatter.formatTile(nextMilestone),
        description = stringResource(R.string.next_reward_at, NumberFormatter.format(nextMilestone)),
        icon = { CoinIcon(TRACK_ICON_SIZE) },
        pulse = { reached.value },
    )
}
