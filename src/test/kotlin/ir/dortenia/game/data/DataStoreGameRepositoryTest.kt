/*
 * Checks the game repository against real preferences DataStore files under Robolectric. A run,
 * best score, coins and owned shapes survive a save and a reload. A cleared primary store is
 * restored from its mirror. A damaged store file reads as empty and does not stop later saves from
 * landing.
 */
package ir.dortenia.game.data

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.config.LocalGameConfig
import ir.dortenia.game.engine.GameEngine
import ir.dortenia.game.engine.SeededRng
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataStoreGameRepositoryTest {
    @Test
    fun savesLoadsAndHealsFromItsBackup() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val repo = DataStoreGameRepository(context)
        // Seed 7 gives the same board on every run, and the grid is compared value by value after
        // reloading.
        val state = GameEngine(LocalGameConfig().gameRules, SeededRng(7)).newGame(best = 900L, coins = 345L)
        assertTrue(repo.save(state))
        assertTrue(repo.saveOwnedShapes(setOf("heart", "cat")))
        assertEquals(state.board.valueGrid(), repo.loadState()!!.board.valueGrid())
        assertEquals(900L, repo.loadBest())
        assertEquals(345L, repo.loadCoins())
        assertEquals(setOf("heart", "cat"), repo.loadOwnedShapes())

        // The primary store loses its run; the mirror still has it.
        context.dataStore.edit { it.clear() }
        // With the primary store cleared, no run loads until the mirror is copied back.
        assertEquals(null, repo.loadState())
        repo.healFromBackup()
        // A fresh repository instance reads the healed run, so the restore reached storage rather
        // than only this object.
        assertEquals(state.board.valueGrid(), DataStoreGameRepository(context).loadState()!!.board.valueGrid())
        // The coins come back too, not only the board.
        assertEquals(345L, repo.loadCoins())
    }

    /**
     * A store keeps what it read in memory, so this runs in a sandbox of its own (a distinct
     * instrumented package): the primary store is first opened here, on a damaged file.
     */
    @Test
    @Config(instrumentedPackages = ["ir.dortenia.game.data"])
    fun aCorruptPrimaryStoreReadsAsEmptyAndSavingGoesOn() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Writes 64 bytes, all -1, in place of the store named dortenia_game before any repository
        // opens it, so the first read meets an unparseable file.
        context.preferencesDataStoreFile("dortenia_game").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { -1 }) }
        val repo = DataStoreGameRepository(context)
        assertEquals(null, repo.loadState())
        val state = GameEngine(LocalGameConfig().gameRules, SeededRng(7)).newGame(best = 1990L, coins = 345L)
        assertTrue(repo.save(state))
        assertEquals(1990L, repo.loadBest())
        assertEquals(345L, repo.loadCoins())
    }
}
