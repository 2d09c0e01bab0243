/*
 * Empties the caller's shared list of positions chosen as power-up targets, so anything observing
 * the list sees it go empty.
 */
package ir.dortenia.game.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import ir.dortenia.game.engine.Position

/** Removes all entries from [powerTargets]. */
internal suspend fun clearPowerTargets(powerTargets: SnapshotStateList<Position>) {
    powerTargets.clear()
}
