/*
 * Drives a one-shot flash on an Animatable the caller owns, suspending until the decay finishes or
 * is cancelled.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * Jumps to 1 at once, then falls linearly to 0 over 480 ms.
 */
internal suspend fun animateMilestoneReached(
    reached: Animatable<Float, AnimationVector1D>,
) {
    // Snapping first restarts at full strength even if an earlier run left the value partway down.
    reached.snapTo(1f)
    // With linear easing the value drops about 0.5 every 240 ms.
    reached.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 480,
            delayMillis = 0,
            easing = LinearEasing,
        ),
    )
}
