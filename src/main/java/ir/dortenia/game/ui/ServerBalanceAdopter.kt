package ir.dortenia.game.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies a coin balance reported by the server to [GameViewModel], switching to
 * the main dispatcher first.
 */
internal class ServerBalanceAdopter(private val model: GameViewModel) {
    /**
     * Callers may resume on any dispatcher; the model update must run on the main thread, so this
     * suspends until it has.
     */
    suspend fun adopt(newBalance: Long) {
        withContext(Dispatchers.Main) { model.adoptServerBalance(newBalance) }
    }
}
