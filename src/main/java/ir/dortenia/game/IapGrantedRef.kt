package ir.dortenia.game

import ir.dortenia.game.ui.GameViewModel

// Bound reference to GameViewModel.onIapGranted, kept as a named class.
internal class IapGrantedRef(
    private val receiver: GameViewModel,
) :
    () -> Unit {
    /**
     * Runs on each invocation, so a callback held elsewhere always reaches this receiver.
     */
    override fun invoke() = receiver.onIapGranted()
}
