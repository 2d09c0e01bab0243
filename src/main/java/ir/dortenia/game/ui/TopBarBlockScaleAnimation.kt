/*
 * Suspends while an Animatable the caller owns eases toward a fixed target on the shared
 * MergeHeroEasing curve.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Shrinks the block to 0.94× over 120 ms. */
internal suspend fun animateBlockScale(
    blockScale: Animatable<Float, AnimationVector1D>,
) {
    // No snap comes first, so the tween starts from the current value; a value already at 0.94
    // stays put.
    blockScale.animateTo(
        targetValue = 0.94f,
        animationSpec = tween(
            durationMillis = 120,
            easing = MergeHeroEasing,
        ),
    )
}
