package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import ir.dortenia.game.ui.theme.Tokens

/** Decays the current [mergeFlash] from full to zero, then clears it; higher heat lasts a touch longer. */
internal suspend fun runMergeFlash(
    flashProg: Animatable<Float, AnimationVector1D>,
    mergeFlash: MutableState<MergeFlash?>,
) {
    // Nothing to decay when no flash is pending, so the animation and the clear are both skipped.
    val f = mergeFlash.value ?: return
    flashProg.snapTo(1f)
    // Duration grows with heat: heat 0 gives 110 ms, heat 1 gives 200 ms, heat 0.5 gives 155 ms.
    flashProg.animateTo(0f, tween(Tokens.mergeFlashMs + (Tokens.mergeFlashHeatMs * f.heat).toInt(), easing = LinearEasing))
    mergeFlash.value = null
}
