package ir.dortenia.game

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the lifecycle observer when the effect leaves composition.
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without removal the observer would stay registered and keep receiving events after the
     * effect is gone.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
