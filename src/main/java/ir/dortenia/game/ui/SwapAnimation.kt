package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import ir.dortenia.game.ui.theme.Tokens

/**
 * Drives the 0→1 progress of the swap tile animation.
 *
 * Does nothing when no swap is pending. Otherwise snaps to 0, eases to 1
 * over 170ms, then clears the pending swap.
 */
internal suspend fun swapAnimation(swapProg: Animatable<Float, AnimationVector1D>, swapAnim: MutableState<SwapAnim?>) {
    if (swapAnim.value == null) return
    // Restart from 0 so a swap arriving mid-animation replays from the start instead of continuing
    // from the old progress.
    swapProg.snapTo(0f)
    swapProg.animateTo(1f, tween(durationMillis = Tokens.swapSlideMs, easing = FastOutSlowInEasing))
    // Cleared only after the animation finishes; if the coroutine is cancelled first, the swap
    // stays pending.
    swapAnim.value = null
}
