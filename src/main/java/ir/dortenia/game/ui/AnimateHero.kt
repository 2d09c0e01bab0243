/*
 * Waits HERO_DELAY_MS, then runs the burst tween and the hero spring together.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.spring

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun animateHero(scope: CoroutineScope, motion: LadderMotion) {
    delay(HERO_DELAY_MS)
    // Launched in scope rather than awaited, so the burst runs alongside the hero spring and may
    // still be running after this function returns.
    scope.launch { animateBurst(motion) }
    motion.hero.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 520f))
}
