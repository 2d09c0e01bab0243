package ir.dortenia.game.ads

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Backed by Compose state, so reads during composition recompose when the banner is shown or
 * hidden.
 */
class BannerPresentationState {
    private var isVisibleState by mutableStateOf(false)

    private fun setVisible(value: Boolean) {
        isVisibleState = value
    }

    fun isVisible(): Boolean = isVisibleState

    fun show() = setVisible(true)

    fun hide() = setVisible(false)
}
