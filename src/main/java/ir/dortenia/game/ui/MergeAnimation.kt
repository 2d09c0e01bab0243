/*
 * Plays the collapse of a pending merge chain, then hands the chain to the caller and resets the
 * shared merge state. The caller owns all of the state here; the MergeFlash posted here is what
 * runMergeFlash later decays to zero.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import ir.dortenia.game.engine.Position
import ir.dortenia.game.ui.theme.Tokens

/**
 * Runs the merge collapse animation and starts a merge flash (skipped under reduce-motion), then
 * calls [onMerge] with the pending chain. Snaps [collapse] to 0 at the end.
 */
internal suspend fun runMergeAnimation(
    reduceMotion: Boolean,
    collapse: Animatable<Float, AnimationVector1D>,
    onMerge: (List<Position>) -> Unit,
    pendingMerge: MutableState<List<Position>?>,
    mergeFlashSeq: MutableLongState,
    mergeFlash: MutableState<MergeFlash?>,
    lastMergeEnd: MutableState<Position?>,
    lastMergeHeat: MutableFloatState,
) {
    // With nothing pending, the function returns before touching any state.
    val chain = pendingMerge.value ?: return
    // Heat depends only on chain length and is recorded even under reduced motion.
    val heat = ChainEscalation.heat(chain.size)
    if (!reduceMotion) {
        collapse.snapTo(0f)
        collapse.animateTo(1f, tween(Tokens.mergeCollapseMs, easing = Tokens.gameplayEasing))
        // Raising the counter before building the flash gives each flash a new sequence number,
        // even at the same position and heat.
        mergeFlashSeq.longValue += 1
        mergeFlash.value = MergeFlash(chain.last(), heat, mergeFlashSeq.longValue)
    }
    // This assumes a non-empty chain, since last() throws on an empty list.
    lastMergeEnd.value = chain.last()
    lastMergeHeat.floatValue = heat
    onMerge(chain)
    // The chain stays pending while onMerge runs and is cleared only afterwards.
    pendingMerge.value = null
    collapse.snapTo(0f)
}
