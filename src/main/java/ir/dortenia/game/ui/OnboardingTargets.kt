package ir.dortenia.game.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Screen-space bounds of the widgets the onboarding spotlights. Observable Compose
 * snapshot state, so readers recompose when the bounds change.
 */
class OnboardingTargets {
    /**
     * Rect.Zero means not yet measured; readers should treat it as no target.
     */
    var board by mutableStateOf(Rect.Zero)
    var powerBar by mutableStateOf(Rect.Zero)
}
