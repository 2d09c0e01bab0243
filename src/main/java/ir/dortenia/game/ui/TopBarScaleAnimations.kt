package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts the block and score animations together; returns the score animation's job.
 */
internal suspend fun CoroutineScope.launchTopBarScaleAnimations(
    blockScale: Animatable<Float, AnimationVector1D>,
    scoreScale: Animatable<Float, AnimationVector1D>,
): Job {
    // This job is not returned, so callers can't await or cancel the block animation through the
    // result.
    launch { animateBlockScale(blockScale) }
    // Both animations run concurrently and end together because their durations match.
    return launch { animateScoreScale(scoreScale) }
}
