package ir.dortenia.game

import androidx.compose.runtime.DisposableEffectResult

import ir.dortenia.game.ui.GameViewModel

// Clears the view model's haptic callback when the effect leaves composition.
internal class HapticDisposable(private val viewModel: GameViewModel) : DisposableEffectResult {
    /**
     * Nulling the callback stops the view model from holding or calling into a departed
     * composition.
     */
    override fun dispose() {
        viewModel.onHaptic = null
    }
}
