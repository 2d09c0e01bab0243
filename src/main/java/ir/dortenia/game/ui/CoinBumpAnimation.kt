package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * The bump jumps to 1, then returns to 0 on a spring
 * (dampingRatio 0.35, stiffness 520).
 */
internal suspend fun animateCoinBump(state: CountingCoins) {
    val bump = state.bump

    // Snapping to 1 makes repeated bumps restart from the peak instead of stacking.
    bump.snapTo(1f)
    // A damping ratio of 0.35 is underdamped, so the value overshoots past 0 and oscillates before
    // settling.
    bump.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.35f,
            stiffness = 520f,
        ),
    )
}
