/*
 * Eases the previous rung to 1 over SETTLE_MS right away, with no delay, suspending until it
 * finishes.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.tween

import ir.dortenia.game.ui.theme.Tokens

internal suspend fun animatePrevRung(motion: LadderMotion) {
    motion.prevRung.animateTo(1f, tween(SETTLE_MS, easing = Tokens.gameplayEasing))
}
