/*
 * Waits CROWN_DELAY_MS, then springs the crown value to 1 and suspends until it settles; a damping
 * ratio below 1 lets it overshoot first.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.spring

import kotlinx.coroutines.delay

internal suspend fun animateCrown(motion: LadderMotion) {
    delay(CROWN_DELAY_MS)
    motion.crown.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 700f))
}
