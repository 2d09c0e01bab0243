/*
 * Plays a two-phase animation for a queued hammer or magnet use and applies the effect on the
 * board between the two phases. Each power has its own progress Animatable, and the effect fires
 * at 0.5 for the hammer and at 0.8 for the magnet. Clearing powerAnim at the end marks the use as
 * finished.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import ir.dortenia.game.engine.Position
import ir.dortenia.game.ui.theme.Tokens

/**
 * Runs the hammer/magnet power-use animation in full, calls [onPowerUpUsed] midway,
 * and finishes by clearing [powerAnim]. Under reduce-motion, applies immediately and clears.
 */
internal suspend fun runPowerAnimation(
    reduceMotion: Boolean,
    onPowerUpUsed: (PowerUp, List<Position>) -> Unit,
    hammerProg: Animatable<Float, AnimationVector1D>,
    magnetProg: Animatable<Float, AnimationVector1D>,
    powerAnim: MutableState<PowerAnim?>,
) {
    // With no queued animation, the function returns without touching either progress value.
    when (val anim = powerAnim.value ?: return) {
        is PowerAnim.Hammer -> if (reduceMotion) {
            // Under reduced motion the effect applies at once and hammerProg is left where it was.
            onPowerUpUsed(PowerUp.Hammer, listOf(anim.target))
            powerAnim.value = null
        } else {
            // Snapping to 0 restarts the animation even if an earlier run left the progress at 1.
            hammerProg.snapTo(0f)
            hammerProg.animateTo(0.5f, tween(Tokens.hammerDropMs, easing = FastOutSlowInEasing))
            // The hit lands halfway, after hammerDropMs, and the second half then runs over
            // hammerFlashMs.
            onPowerUpUsed(PowerUp.Hammer, listOf(anim.target))
            hammerProg.animateTo(1f, tween(Tokens.hammerFlashMs, easing = FastOutSlowInEasing))
            powerAnim.value = null
        }
        is PowerAnim.Magnet -> if (reduceMotion) {
            onPowerUpUsed(PowerUp.Magnet, listOf(anim.target))
            powerAnim.value = null
        } else {
            magnetProg.snapTo(0f)
            // The pull covers 80% of the progress before the effect applies, so magnetFinishMs
            // animates only the last fifth.
            magnetProg.animateTo(0.8f, tween(Tokens.magnetPullMs, easing = FastOutSlowInEasing))
            onPowerUpUsed(PowerUp.Magnet, listOf(anim.target))
            magnetProg.animateTo(1f, tween(Tokens.magnetFinishMs, easing = FastOutSlowInEasing))
            powerAnim.value = null
        }
    }
}
