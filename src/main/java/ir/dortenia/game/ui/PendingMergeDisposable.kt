/*
 * When disposed, passes a non-null pending merge path to whichever callback latestOnMerge holds at
 * that moment. A null value does nothing.
 */
package ir.dortenia.game.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ir.dortenia.game.engine.Position

class PendingMergeDisposable(
    private val pendingMerge: MutableState<List<Position>?>,
    private val latestOnMerge: State<(List<Position>) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingMerge.value?.let(latestOnMerge.value)
    }
}
