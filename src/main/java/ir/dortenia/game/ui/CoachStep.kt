/*
 * Pairs a function that picks a rectangle from OnboardingTargets with a text resource id.
 */
package ir.dortenia.game.ui

import androidx.compose.ui.geometry.Rect

internal class CoachStep(
    val rect: (OnboardingTargets) -> Rect,
    val textRes: Int,
)
