/*
 * Waits NEXT_DELAY_MS, then eases the next rung to 1 over SETTLE_MS.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import ir.dortenia.game.ui.theme.Tokens

import kotlinx.coroutines.delay

internal suspend fun animateNextRung(motion: LadderMotion) {
    delay(NEXT_DELAY_MS)
    motion.nextRung.animateTo(1f, tween(SETTLE_MS, easing = Tokens.gameplayEasing))
    // Starts only after nextRung has reached 1, because animateTo suspends until its animation
    // finishes.
    motion.lockWiggle.animateTo(1f, tween(WIGGLE_MS, easing = LinearEasing))
}
