package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * The merge-ladder's motion state.
 *
 * Most `Animatable`s are seeded from [start], so an instance created at rest draws fully
 * settled, while one created away from rest starts hidden.
 *
 * @param rest true when the ladder should start in its settled state.
 */
internal class LadderMotion(rest: Boolean) {
    private val start = if (rest) 1f else 0f
    val prevRung: Animatable<Float, AnimationVector1D> = Animatable(start)
    /**
     * Not seeded from start: away from rest the hero begins at 0.35f rather than 0f, so it stays
     * partly shown while the other parts start hidden.
     */
    val hero: Animatable<Float, AnimationVector1D> = Animatable(if (rest) 1f else HERO_START_SCALE)
    val burst: Animatable<Float, AnimationVector1D> = Animatable(if (rest) 1f else 0f)
    val crown: Animatable<Float, AnimationVector1D> = Animatable(start)
    val nextRung: Animatable<Float, AnimationVector1D> = Animatable(start)
    /**
     * Always starts at 0f whatever rest is, so a new instance never begins mid-wiggle.
     */
    val lockWiggle: Animatable<Float, AnimationVector1D> = Animatable(0f)
}
