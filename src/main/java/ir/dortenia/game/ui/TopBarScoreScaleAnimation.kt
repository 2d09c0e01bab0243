/*
 * Suspends until an Animatable the caller owns settles at its resting scale;
 * launchTopBarScaleAnimations runs it alongside the block shrink.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Brings the score back to 1× over 120 ms. */
internal suspend fun animateScoreScale(
    scoreScale: Animatable<Float, AnimationVector1D>,
) {
    // The tween starts from whatever scale the value holds now, so its speed depends on how far
    // that is from 1.
    scoreScale.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 120,
            easing = MergeHeroEasing,
        ),
    )
}
