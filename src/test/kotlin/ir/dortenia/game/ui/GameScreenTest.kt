/*
 * Composes GameScreen with a GameViewModel from GameViewModel.factory in a right-to-left layout,
 * and plays it through taps and drags: a merge chain, the three power-ups, the game-over choices
 * and the onboarding steps. Each test saves a run through DataStoreGameRepository and composes
 * GameBranch. It then waits until the view model's coins match the wallet held by a BackendStub
 * shared by the whole class. until() pumps the main looper so DataStore, HTTP and ad callbacks
 * land, and walletSettles leaves no wallet sync running into the next test.
 */
package ir.dortenia.game.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.App
import ir.dortenia.game.R
import ir.dortenia.game.applyPowerUp
import ir.dortenia.game.continueRun
import ir.dortenia.game.continueWithAd
import ir.dortenia.game.data.DataStoreGameRepository
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.GameState
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.giveUpAndLeave
import ir.dortenia.game.leaveGameOver
import ir.dortenia.game.net.SessionStore
import ir.dortenia.game.net.WalletSyncStore
import ir.dortenia.game.recordContinueOfferShown
import ir.dortenia.game.selectOnboarding
import ir.dortenia.game.trackOnboardingStep
import ir.dortenia.game.ui.theme.DorteniaTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.backend.BackendStub

/** Drives the real GameScreen and GameViewModel under the real App, wired as DorteniaApp wires them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class GameScreenTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = componentActivityHost(compose)

    /**
     * Set by the goHome callback once returnToClassic finishes.
     */
    private var left = false
    /**
     * Set when GameScreen asks for the shop.
     */
    private var shopOpened = false
    /**
     * Onboarding step numbers in the order GameScreen reported them.
     */
    private val steps = mutableListOf<Int>()
    private lateinit var vm: GameViewModel

    /**
     * A 5×7 board with no equal neighbours (8/16/32/64 by row and column parity). Given [top], the top
     * row starts with those values and (6,3) becomes 8, so three 8s at the bottom keep a move after any refill.
     */
    private fun grid(top: List<Int>? = null) = List(7) { r ->
        List(5) { c ->
            val base = listOf(8, 16, 32, 64)[(r % 2) * 2 + c % 2]
            // Without top the board has no equal neighbours and so no move. With top = [2, 2, 4],
            // row 0 reads 2, 2, 4, 16, 8 and row 6 reads 8, 16, 8, 8, 8.
            when {
                top == null -> base
                r == 0 && c < top.size -> top[c]
                r == 6 && c == 3 -> 8
                else -> base
            }
        }
    }

    /** Saves a run through the repository, then composes the Game branch of DorteniaApp around a fresh view model. */
    private fun start(grid: List<List<Int>>, coins: Long, onboardingSeen: Boolean = true) {
        val repo = DataStoreGameRepository(app)
        runBlocking {
            // A score of 1 000 is the number the merge test starts from.
            repo.save(GameState(Board.fromValues(grid), 1000L, 5000L, 0L, 2L, 2048L, coins, 0, 100L, bestTileThisRun = 64L))
            repo.saveContinuesUsed(0)
            repo.saveOnboardingSeen(onboardingSeen)
        }
        compose.setContent {
            vm = viewModel(factory = GameViewModel.factory(app))
            DorteniaTheme(dark = false) {
                // Right-to-left layout, plus the coin flight state that GameScreen reads through a
                // composition local.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, LocalCoinFlight provides remember { CoinFlightState() }) {
                    GameBranch(vm)
                }
            }
        }
        // The wallet sync started by the view model lands before the test acts (coins must not move under it).
        until { walletSynced() }
    }

    private fun walletSynced(): Boolean {
        // False until the view model has loaded its state.
        val coins = vm.state.value?.coins ?: return false
        val store = WalletSyncStore(app, App.WELCOME_GRANT_COINS)
        // Synced means three things hold: the coins equal the stub's balance for this device, no
        // sync is in flight, and the stored baseline equals those coins.
        return runBlocking { coins == stub.wallet(SessionStore(app).deviceId())?.balance && store.inflight() == null && store.baseline() == coins }
    }

    /**
     * A debounced wallet sync left pending would land during the next test, from this test's App,
     * so it runs now (replaced by one without delay) and the test waits for it.
     */
    @After
    fun walletSettles() {
        // A test that never composed has no view model, so it started no sync.
        if (!::vm.isInitialized) return
        app.walletSync.requestSyncDebounced(0)
        until { walletSynced() }
    }

    /** Runs the main looper (DataStore, HTTP and ad callbacks resume there) until [done] has held for five turns. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        var held = 0
        // done must hold for five turns in a row, and one false turn resets the count, so a
        // condition that flips back isn't taken as settled.
        while (held < 5) {
            check(System.currentTimeMillis() < end) { "timed out" }
            held = if (done()) held + 1 else 0
            // Each turn advances the main looper 10 ms and then sleeps 2 ms so work on other
            // threads can move on; the whole wait fails after 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        compose.waitForIdle()
    }

    @androidx.compose.runtime.Composable
    private fun GameBranch(model: GameViewModel) {
        val state by model.state.collectAsStateWithLifecycle()
        val promotion by model.promotion.collectAsStateWithLifecycle()
        val newBlock by model.newBlock.collectAsStateWithLifecycle()
        val coinReward by model.coinReward.collectAsStateWithLifecycle()
        val gameOverState = model.gameOver.collectAsStateWithLifecycle()
        val statsState = model.stats.collectAsStateWithLifecycle()
        val onboardingSeen by model.onboardingSeen.collectAsStateWithLifecycle()
        // Leaving goes through returnToClassic, whose callback marks the test as having left.
        val goHome: () -> Unit = { model.returnToClassic { left = true } }
        // Nothing is composed until the view model has loaded a state.
        val s = state ?: return
        GameScreen(
            s, promotion, coinReward, gameOverState.value,
            model.prevCoinMilestone(s.score), model.nextCoinMilestone(s.score), model.powerUpCosts,
            { leaveGameOver(model, app, goHome, gameOverState, statsState) },
            model::resolvePath,
            { powerUp, path -> applyPowerUp(model, powerUp, path) },
            newBlock, model::dismissNewBlock, model::dismissPromotion,
            { continueRun(model) },
            { giveUpAndLeave(model, app, statsState, goHome) },
            model::rewardedContinueReady, model::preloadRewardedAd,
            { recordContinueOfferShown(app) },
            { onResult -> continueWithAd(model, onResult) },
            model::dismissCoinReward,
            {}, { shopOpened = true }, { model.refreshQuestsIfNewDay() },
            { combo -> selectOnboarding(app.sound, {}, combo) },
            onboardingSeen == false,
            { step -> steps += step; trackOnboardingStep(app, step) },
            { skipped -> app.analytics.track("onboarding_done", mapOf("skipped" to skipped)); model.markOnboardingSeen() },
        )
    }

    private fun text(value: Long) = NumberFormatter.format(value)
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Throws if the view model has no state yet.
     */
    private val s: GameState get() = vm.state.value!!

    /** Cell centres in root pixels, from the two "2" tiles the boards below put at (0,0) and (0,1). */
    private fun cells(): (Int, Int) -> Offset {
        // Relies on exactly two tiles showing 2, which only boards built with top = [2, 2, 4]
        // have.
        val twos = compose.onAllNodesWithText(text(2)).fetchSemanticsNodes().map { it.boundsInRoot.center }.sortedBy { it.x }
        val pitch = twos[1].x - twos[0].x
        // Rows use the same pitch as columns, and cell (r, c) lies c pitches across and r pitches
        // down from the leftmost 2.
        return { r, c -> twos[0] + Offset(c * pitch, r * pitch) }
    }

    private fun drag(points: List<Offset>) {
        // Presses at the first point, moves through the rest in order and lifts at the end, all as
        // one gesture.
        compose.onRoot().performTouchInput { down(points[0]); points.drop(1).forEach { moveTo(it) }; up() }
        compose.waitForIdle()
    }

    private fun tap(p: Offset) {
        compose.onRoot().performTouchInput { click(p) }
        compose.waitForIdle()
    }

    private fun arm(word: Int) {
        // Arms a power-up by clicking the button whose content description is the given string.
        compose.onNodeWithContentDescription(str(word)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun dragOverAValidChainMergesItAndShowsTheNewScoreWhileAnInvalidChainChangesNothing() {
        start(grid(top = listOf(2, 2, 4)), coins = 777L)
        val cell = cells()
        compose.onNodeWithText(text(1000)).assertExists()

        // 32 then 64: double the last value but more than the path's sum, so the chain never forms.
        val before = s
        drag(listOf(cell(1, 0), cell(1, 1)))
        // The refused chain left the very same state object.
        assertSame(before, s)

        drag(listOf(cell(0, 0), cell(0, 1), cell(0, 2)))
        compose.mainClock.advanceTimeBy(500)
        // 2 + 2 + 4 sums to 8, which lands at (0,2) and raises the score from 1 000 to 1 008.
        assertEquals(1008L, s.score)
        assertEquals(8L, s.board.valueAt(0, 2))
        compose.onNodeWithText(text(1008)).assertExists()
    }

    @Test
    fun hammerSwapAndMagnetApplyByTapsAndAnUnaffordablePowerUpShowsItsHint() {
        start(grid(top = listOf(2, 2, 4)), coins = 445L)
        val cell = cells()

        // A magnet on the only 4 is refused with its hint, at no cost.
        arm(R.string.powerup_magnet)
        tap(cell(0, 2))
        // (0,2) holds the only 4 on this board, so the magnet is refused.
        compose.onNodeWithText(str(R.string.powerup_need_two)).assertExists()
        assertEquals(445L, s.coins)

        val hit = s.board.tileAt(0, 3)!!.id
        arm(R.string.powerup_hammer)
        tap(cell(0, 3))
        // The hammer costs 75 and removes the tile it hit, tracked by id.
        assertEquals(445L - 75, s.coins)
        assertNull(s.board.positionOf(hit))

        arm(R.string.powerup_swap)
        tap(cell(0, 0))
        tap(cell(1, 0))
        assertEquals(445L - 75 - 120, s.coins)
        // The 2 at (0,0) and the 32 at (1,0) trade places for 120 more coins.
        assertEquals(listOf(32L, 2L), listOf(s.board.valueAt(0, 0), s.board.valueAt(1, 0)))

        arm(R.string.powerup_magnet)
        tap(cell(1, 1))
        // 445 − 75 − 120 leaves 250, which the magnet takes in full.
        assertEquals(0L, s.coins)
        compose.onNodeWithText(text(0)).assertExists()

        val board = s.board
        arm(R.string.powerup_hammer)
        // At 0 coins, arming the hammer shows the insufficient hint and opens the shop, and the
        // tap after it changes nothing.
        compose.onNodeWithText(str(R.string.powerup_insufficient)).assertExists()
        assertTrue(shopOpened)
        tap(cell(0, 0))
        assertSame(board, s.board)
    }

    private fun gameOverShown(cost: Long) =
        compose.onNodeWithText(str(R.string.game_over_continue, text(cost))).assertExists()

    @Test
    fun gameOverContinueForCoinsResumesTheRunAndDoublesTheNextPrice() {
        start(grid(), coins = 1000L)
        // grid() has no move, so the run opens on game over with a first continue costing 100
        // coins.
        gameOverShown(100).performClick()
        compose.waitForIdle()
        assertNull(vm.gameOver.value)
        assertEquals(900L, s.coins)
        assertTrue(PathRules.hasAnyValidMove(s.board))
        compose.onNodeWithText(str(R.string.game_over_give_up)).assertDoesNotExist()

        // Forces a second game over on the UI thread; the continue price has doubled to 200.
        compose.runOnUiThread { vm.debugForceGameOver() }
        gameOverShown(200)
    }

    @Test
    fun gameOverContinueAfterTheAdResumesTheRunForFree() {
        start(grid(), coins = 1000L)
        until { app.adsSettings.rewardedAdsEnabled }
        // The card polls ad readiness every 700 ms.
        compose.mainClock.advanceTimeBy(800)
        compose.onNodeWithText(str(R.string.game_over_watch_ad)).performClick()
        // The Tapsell stand-in posts its request, fill and reward callbacks to the main looper.
        until { vm.gameOver.value == null }
        // The ad continue leaves the 1 000 coins untouched.
        assertEquals(1000L, s.coins)
        assertTrue(PathRules.hasAnyValidMove(s.board))
        compose.onNodeWithText(str(R.string.game_over_give_up)).assertDoesNotExist()
    }

    @Test
    fun gameOverGiveUpEndsTheRoundAndLeaves() {
        start(grid(), coins = 1000L)
        assertFalse(left)
        compose.onNodeWithText(str(R.string.game_over_give_up)).performClick()
        compose.waitForIdle()
        assertTrue(left)
        // Giving up closes the analytics round before leaving.
        assertFalse(app.gameAnalytics.hasOpenRound())
    }

    @Test
    fun onboardingStepsAdvanceAndFinish() {
        start(grid(top = listOf(2, 2, 4)), coins = 1000L, onboardingSeen = false)
        // The step text takes the step number and 2 as its arguments.
        fun step(n: Long) = str(R.string.onboarding_step, text(n), text(2))
        compose.onNodeWithText(step(1)).assertExists()
        compose.onNodeWithText(str(R.string.onboarding_next)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(step(2)).assertExists()
        compose.onNodeWithText(str(R.string.onboarding_done)).performClick()
        compose.waitForIdle()
        // Both steps were reported, and the done callback then marked onboarding as seen.
        assertEquals(listOf(1, 2), steps)
        compose.onNodeWithText(step(2)).assertDoesNotExist()
        assertEquals(true, vm.onboardingSeen.value)
        // The flag reaches DataStore after the in-memory update, so the saved value is awaited.
        until { runBlocking { DataStoreGameRepository(app).loadOnboardingSeen() } == true }
    }

    companion object {
        private lateinit var stub: BackendStub

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // One stub serves the whole class, and the URL property is set before any test runs.
            stub = BackendStub.start()
            System.setProperty("dortenia.backend.url", stub.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = stub.stop()
    }
}
