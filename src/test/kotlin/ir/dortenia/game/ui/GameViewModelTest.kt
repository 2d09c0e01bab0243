/*
 * Exercises GameViewModel, built through GameViewModel.factory under the real App, against a
 * BackendStub started once for the class. It covers new games, merges, power-ups, continues for
 * coins and for a rewarded ad, quests, shapes, avatars, settings and a balance adopted from the
 * server. Each test seeds DataStoreGameRepository where it needs a given run, takes a view model
 * from model(), acts on it, and then waits until the repository holds what the view model shows.
 * settle() leaves the wallet synced and every view-model coroutine finished, so nothing spills
 * into the next test.
 */
package ir.dortenia.game.ui

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.App
import ir.dortenia.game.ads.RewardedOutcome
import ir.dortenia.game.config.LocalGameConfig
import ir.dortenia.game.data.DataStoreGameRepository
import ir.dortenia.game.data.RunSlot
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.GameEngine
import ir.dortenia.game.engine.GameState
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.engine.Position
import ir.dortenia.game.engine.SeededRng
import ir.dortenia.game.engine.Shapes
import ir.dortenia.game.net.SessionStore
import ir.dortenia.game.quest.DailyQuests
import ir.dortenia.game.quest.QuestManager
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStub

/** The view model as MainActivity builds it (GameViewModel.factory under the real App) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    companion object {
        private lateinit var stub: BackendStub

        @BeforeClass @JvmStatic fun startBackend() {
            stub = BackendStub.start()
            System.setProperty("dortenia.backend.url", stub.baseUrl)
        }

        @AfterClass @JvmStatic fun stopBackend() = stub.stop()
    }

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val repo by lazy { DataStoreGameRepository(app) }
    private val config = LocalGameConfig()
    /**
     * Today's date as yyyy-MM-dd, used as the day key for the seeded quests.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private val device by lazy { runBlocking { SessionStore(app).deviceId() } }
    private val models = mutableListOf<GameViewModel>()
    /**
     * Throws if the view model hasn't loaded a state.
     */
    private val GameViewModel.coins get() = state.value!!.coins

    /** Runs the main looper (and its clock) until [done] holds; fails after 10 s. */
    private fun until(done: () -> Boolean) {
        // Returns on the first turn that done holds, unlike the five-turn wait in GameScreenTest;
        // each turn idles the main looper 20 ms and sleeps 2 ms.
        val end = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    /**
     * Blocks on one repository read, used to check what was saved.
     */
    private fun <T> load(read: suspend DataStoreGameRepository.() -> T): T = runBlocking { repo.read() }

    /** Runs one wallet sync to its end, after any sync in flight (they share a lock). */
    private fun syncWallet() {
        // Runs on IO while this thread keeps turning the main looper inside until.
        val sync = CoroutineScope(Dispatchers.IO).async { app.walletSync.syncNow() }
        until { sync.isCompleted }
    }

    /** A view model as MainActivity gets it: loaded, its first wallet sync done. */
    private fun model(): GameViewModel {
        // Counts the stub's logged wallet syncs that ended with status 200.
        fun syncs() = stub.requests().count { it.endsWith("/v1/sync/wallet 200") }
        val before = syncs()
        // A fresh ViewModelStore gives a new instance on each call, never one cached from an
        // earlier call.
        val vm = ViewModelProvider(ViewModelStore(), GameViewModel.factory(app))[GameViewModel::class.java]
        // Waits for the loaded state and for a wallet sync logged after creation, then runs one
        // more sync to its end.
        until { vm.state.value != null && syncs() > before }
        syncWallet()
        // Recorded so settle() can wait for its coroutines.
        return vm.also { models += it }
    }

    /**
     * Leaves the wallet in step with the backend and nothing in flight: a debounced sync left behind
     * would compare this test's balance with the next test's baseline. Then lets every view-model
     * write finish: DataStore runs a write's transform on the caller's (main) dispatcher, so one left
     * behind would block the store for the next test.
     */
    @After fun settle() {
        if (models.isEmpty()) return
        app.walletSync.requestSyncDebounced(Long.MAX_VALUE) // drops the pending debounced sync
        syncWallet()
        // Waits until no view model has an active child job, so no DataStore write is left
        // running.
        until { models.all { m -> m.viewModelScope.coroutineContext.job.children.none { it.isActive } } }
    }

    /** Two 8-adjacent equal tiles: a valid merge path. */
    private fun pair(b: Board): List<Position> = b.tiles().firstNotNullOf { (p, t) ->
        b.tiles().firstOrNull { (q, u) -> u.value == t.value && PathRules.areAdjacent(p, q) }?.let { listOf(p, it.first) }
    }

    /** Saves a fresh Classic run holding the saved balance, changed by [change]. */
    private fun seedRun(change: (GameState) -> GameState) = runBlocking {
        // SeededRng(7) deals the same fresh board every time; the coins come from the saved
        // balance, or from the config's initial coins when none is saved.
        val fresh = GameEngine(config.gameRules, SeededRng(7)).newGame(0, repo.loadCoins() ?: config.initialCoins, 0)
        repo.save(change(fresh))
        // Resets the continues used, so the first continue costs the base price.
        repo.saveContinuesUsed(0)
    }

    /** A run whose board has no move left (no two 8-adjacent cells are equal): it opens on game over. */
    private fun seedDeadBoard() = seedRun { s ->
        val grid = List(7) { r -> List(5) { c -> listOf(2, 4, 8, 16)[r % 2 * 2 + c % 2] } }
        // The 2/4/8/16 pattern repeats only two cells apart, so no 8-adjacent pair is equal;
        // bestTileThisRun is its largest value, 16.
        s.copy(board = Board.fromValues(grid), nextTileId = 100, bestTileThisRun = 16)
    }

    @Test
    fun newGameDealsAFreshBoardKeepingBestAndCoinsAndIsSaved() {
        val vm = model()
        val old = vm.state.value!!
        val played = vm.stats.value.gamesPlayed
        vm.newGame()
        val s = vm.state.value!!
        // Score restarts at 0 while best and coins carry over.
        assertEquals(listOf(0L, old.best, old.coins), listOf(s.score, s.best, s.coins))
        // Every playable cell is filled.
        assertEquals(s.board.playableCount, s.board.tiles().size)
        assertTrue(PathRules.hasAnyValidMove(s.board))
        assertNull(vm.gameOver.value)
        assertEquals(played + 1, vm.stats.value.gamesPlayed)
        // Waits until the saved board and the saved stats match the view model.
        until { load { loadState() }?.board?.valueGrid() == s.board.valueGrid() && load { loadStats() } == vm.stats.value }
    }

    @Test
    fun aMergeUpdatesScoreBestCoinsQuestsAndStatsAndIsSaved() {
        // Four points below the first coin threshold (2 000), fresh quests, no highest tile yet.
        seedRun { it.copy(score = 1_996, best = 1_996) }
        // Fresh quests for today and a highest tile of 0, so the merge is sure to move both.
        runBlocking {
            repo.saveQuests(DailyQuests(today, QuestManager.selectForDate(today, config.questConfig)))
            repo.saveStats(repo.loadStats().copy(highestTile = 0))
        }
        val vm = model()
        val before = vm.state.value!!
        val stats = vm.stats.value
        // The test expects any merge from 1 996 to reach the 2 000 threshold, which pays the 10
        // coins checked below.
        vm.resolvePath(pair(before.board))
        val after = vm.state.value!!
        assertTrue(after.score >= 2_000)
        assertEquals(after.score, after.best)
        assertEquals(before.coins + 10, after.coins)
        assertEquals(10, vm.coinReward.value?.amount)
        assertTrue(vm.quests.value!!.quests.sumOf { it.progress } > 0)
        // Only the highest tile changes in stats, set to the merged value.
        assertEquals(stats.copy(highestTile = after.lastResultValue), vm.stats.value)
        until { load { loadState() }?.score == after.score && load { loadQuests() } == vm.quests.value && load { loadStats() } == vm.stats.value }

        // A second view model loads everything back from the repository.
        val again = model()
        // The fused tile's id only steers the merge animation and isn't saved.
        assertEquals(after, again.state.value!!.copy(board = after.board, lastResultId = after.lastResultId))
        assertEquals(after.board.valueGrid(), again.state.value!!.board.valueGrid())
        assertEquals(vm.quests.value, again.quests.value)
        assertEquals(vm.stats.value, again.stats.value)
    }

    @Test
    fun eachPowerUpChargesItsCostAndIsRefusedWhenCoinsAreShort() {
        val vm = model()
        vm.newGame() // a playable board with no dialog left open by an earlier run
        val costs = vm.powerUpCosts
        // Empties the wallet and refills it with exactly the three costs, so each use leaves the
        // sum of the costs still to come.
        vm.spendCoins(vm.coins.toInt())
        vm.addCoins(costs.hammer + costs.swap + costs.magnet)
        assertTrue(vm.useHammer(Position(0, 0)))
        assertEquals((costs.swap + costs.magnet).toLong(), vm.coins)
        assertTrue(vm.useSwap(Position(0, 0), Position(0, 1)))
        assertEquals(costs.magnet.toLong(), vm.coins)
        // The magnet is aimed at a tile that has an equal neighbour.
        assertTrue(vm.useMagnet(pair(vm.state.value!!.board)[0]))
        assertEquals(0L, vm.coins)

        val board = vm.state.value!!.board.valueGrid()
        // At 0 coins all three are refused and the board stays as it was.
        assertFalse(vm.useHammer(Position(0, 0)))
        assertFalse(vm.useSwap(Position(0, 0), Position(0, 1)))
        assertFalse(vm.useMagnet(pair(vm.state.value!!.board)[0]))
        assertEquals(0L, vm.coins)
        assertEquals(board, vm.state.value!!.board.valueGrid())
    }

    @Test
    fun continueForCoinsDoublesItsPriceAndIsRefusedWhenCoinsAreShort() {
        seedDeadBoard()
        val vm = model()
        // The dead board opens on game over, and the first continue costs 100.
        assertEquals(100, vm.gameOver.value?.continueCost)
        vm.spendCoins(vm.coins.toInt())
        vm.addCoins(300)
        // 300 − 100 leaves 200, exactly the doubled second price, which then leaves 0; the third
        // continue, at 400, is refused.
        assertTrue(vm.continueRun())
        assertEquals(200L, vm.coins)
        assertNull(vm.gameOver.value)
        assertTrue(PathRules.hasAnyValidMove(vm.state.value!!.board))

        vm.debugForceGameOver()
        assertEquals(200, vm.gameOver.value?.continueCost)
        assertTrue(vm.continueRun())
        assertEquals(0L, vm.coins)
        vm.debugForceGameOver()
        assertEquals(400, vm.gameOver.value?.continueCost)
        assertFalse(vm.continueRun())
        assertEquals(0L, vm.coins)
        assertNotNull(vm.gameOver.value)
        // Two paid continues were saved.
        until { load { loadContinuesUsed() } == 2 }
    }

    @Test
    fun aCompletedRewardedAdContinuesForFree() {
        seedDeadBoard()
        val vm = model()
        Robolectric.buildActivity(Activity::class.java).setup() // the ad shows over the current activity
        // The rewarded-ads flag isn't set at once, so the test waits for it.
        until { app.adsSettings.rewardedAdsEnabled }
        assertTrue(vm.rewardedContinueReady())
        val coins = vm.coins
        var result: Pair<Boolean, RewardedOutcome>? = null
        // The callback reports whether the run continued and how the ad ended.
        vm.continueWithAd { continued, outcome -> result = continued to outcome }
        until { result != null }
        assertEquals(true to RewardedOutcome.Rewarded, result)
        assertNull(vm.gameOver.value)
        assertEquals(coins, vm.coins)
        assertTrue(PathRules.hasAnyValidMove(vm.state.value!!.board))
        // The ad didn't count as a paid continue: the next one still costs the base price.
        vm.debugForceGameOver()
        assertEquals(100, vm.gameOver.value?.continueCost)
    }

    @Test
    fun claimingACompletedQuestPaysItsRewardOnceAndIsSaved() {
        runBlocking {
            val quests = QuestManager.selectForDate(today, config.questConfig)
            // The first quest is seeded at its target, ready to claim.
            repo.saveQuests(DailyQuests(today, listOf(quests[0].copy(progress = quests[0].target)) + quests.drop(1)))
        }
        val vm = model()
        val coins = vm.coins
        val claimed = vm.stats.value.questsClaimed
        val reward = vm.questRewardCoins(vm.quests.value!!.quests[0].difficulty)
        vm.claimQuest(0)
        // The second claim pays nothing.
        vm.claimQuest(0)
        assertEquals(coins + reward, vm.coins)
        assertTrue(vm.quests.value!!.quests[0].claimed)
        assertEquals(claimed + 1, vm.stats.value.questsClaimed)
        assertEquals(reward, vm.questReward.value?.amount)
        until { load { loadQuests() } == vm.quests.value && load { loadCoins() } == vm.coins }
    }

    @Test
    fun aShapeIsUnlockedPlayedAndLeftWithTheClassicRunIntact() {
        val vm = model()
        // The first shape not yet unlocked; its price is added so the unlock can be paid.
        val id = Shapes.ALL.map { it.id }.first { !vm.isShapeUnlocked(it) }
        val price = vm.shapePrice(id)
        vm.addCoins(price)
        val classic = vm.state.value!!
        assertTrue(vm.unlockShape(id))
        assertEquals(classic.coins - price, vm.coins)

        var ready = false
        // playShape reports through its callback once the shape run is active.
        vm.playShape(id) { ready = true }
        until { ready }
        assertEquals(RunSlot.Shape(id), vm.activeSlot.value)
        // The shape board is full, with one tile for each playable cell of its mask.
        assertEquals(Shapes.byId(id)!!.mask.playableCount, vm.state.value!!.board.tiles().size)
        vm.resolvePath(pair(vm.state.value!!.board))
        val shapeRun = vm.state.value!!
        assertTrue(shapeRun.score > 0)

        var back = false
        vm.returnToClassic { back = true }
        until { back }
        assertEquals(RunSlot.Classic, vm.activeSlot.value)
        // The Classic run comes back as it was, with coins less the unlock price.
        assertEquals(classic.board.valueGrid(), vm.state.value!!.board.valueGrid())
        assertEquals(classic.score, vm.state.value!!.score)
        assertEquals(classic.coins - price, vm.coins)
        assertTrue(id in vm.shapesInProgress.value)
        // Both the shape run's score and the shape's ownership are saved.
        until { load { loadShapeRun(id) }?.score == shapeRun.score && id in load { loadOwnedShapes() } }
    }

    @Test
    fun anAvatarIsUnlockedWithCoinsSelectedAndSaved() {
        val vm = model()
        // The first avatar not yet unlocked, taken from ids at AVATAR_FREE_COUNT and above.
        val id = (AVATAR_FREE_COUNT until AVATAR_COUNT).first { !vm.isAvatarUnlocked(it) }
        val profile = vm.profile.value
        vm.setAvatar(id) // locked: no change
        assertEquals(profile, vm.profile.value)
        vm.addCoins(avatarPrice(id))
        val coins = vm.coins
        // unlockAvatar charges the price and also selects the avatar.
        assertTrue(vm.unlockAvatar(id))
        assertEquals(coins - avatarPrice(id), vm.coins)
        assertEquals(id, vm.profile.value.avatarId)
        assertTrue(vm.isAvatarUnlocked(id))
        until { id in load { loadOwnedAvatars() } && load { loadProfile() }.avatarId == id }
    }

    @Test
    fun settingsAreSavedAndHandedToTheSoundController() {
        val vm = model()
        val old = vm.settings.value
        vm.setMusic(!old.music)
        vm.setSound(!old.sound)
        vm.setReduceMotion(!old.reduceMotion)
        val now = vm.settings.value
        assertEquals(old.copy(music = !old.music, sound = !old.sound, reduceMotion = !old.reduceMotion), now)

        val sound = app.sound
        // Reads a private field of the sound controller by reflection.
        fun field(name: String) = sound.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(sound)
        (field("worker") as ExecutorService).submit {}.get()
        // Once the worker has run its queued tasks, the controller's flags match the new settings.
        assertEquals(listOf(now.music, now.sound), listOf(field("musicEnabled"), field("soundEnabled")))
        until { load { loadSettings() } == now }
        // A new view model loads the saved settings.
        assertEquals(now, model().settings.value)
    }

    @Test
    fun aServerBalanceIsAdoptedThroughWalletSync() {
        val vm = model()
        val coins = vm.coins
        // Coins granted on the server side (an ad reward claimed by this device).
        val reward = runBlocking { app.backend.claimAdReward("vmtest-${UUID.randomUUID()}") }!!
        assertTrue(reward.granted)
        // Prompts the sync that brings the server balance in.
        vm.syncWalletOnResume()
        until { vm.coins == coins + reward.coins }
        // The view model's coins equal the stub's balance for this device.
        assertEquals(stub.wallet(device)!!.balance, vm.coins)
        until { load { loadCoins() } == vm.coins }
    }
}
