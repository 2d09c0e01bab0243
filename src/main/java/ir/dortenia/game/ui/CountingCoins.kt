package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToLong

/**
 * The coin HUD's counter: [value] runs from [from] to [to] as [progress] goes from 0 to 1, and
 * [bump] drives the pop on a gain. Starts settled at [coins].
 */
class CountingCoins(coins: Long) {
    var from by mutableLongStateOf(coins)
    var to by mutableLongStateOf(coins)
    val progress: Animatable<Float, AnimationVector1D> = Animatable(1f)
    val bump: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /** The count shown now, between [from] and [to]. */
    fun value(): Long = from + ((to - from) * progress.value.toDouble()).roundToLong()
}
