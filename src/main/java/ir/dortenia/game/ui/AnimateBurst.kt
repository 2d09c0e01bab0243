/*
 * Suspends while the burst value tweens to 1 at a constant rate over 520 ms.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateBurst(motion: LadderMotion) {
    motion.burst.animateTo(1f, tween(520, easing = LinearEasing))
}
