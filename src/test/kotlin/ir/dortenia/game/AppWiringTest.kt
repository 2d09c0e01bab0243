package ir.dortenia.game

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.config.LocalGameConfig
import ir.dortenia.game.data.DataStoreGameRepository
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.GameEngine
import ir.dortenia.game.engine.GameState
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.engine.SeededRng
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.WalletSyncStore
import ir.dortenia.game.shop.PendingIapStore
import ir.dortenia.game.shop.PendingPurchase
import ir.dortenia.game.shop.PendingStage
import ir.dortenia.game.ui.GameViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import stub.backend.BackendStub
import java.io.File
import java.time.Duration
import java.util.UUID

/**
 * The start's wiring jobs, each through MainActivity with its real App against the backend
 * stand-in. Every test gets a fresh stand-in on one port (the App reads the address once, when
 * Robolectric creates it before the test), and seeds the shared DataStores it relies on.
 */
@RunWith(RobolectricTestRunner::class)
class AppWiringTest {
    companion object {
        private lateinit var stub: BackendStub

        @BeforeClass @JvmStatic
        fun startBackend() {
            stub = BackendStub.start(0)
            System.setProperty("dortenia.backend.url", stub.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopBackend() = stub.stop()

        /** Replaces the stand-in with a fresh one on the same port, with an optional JSON config. */
        private fun freshBackend(config: String? = null): BackendStub {
            val port = stub.port
            stub.stop()
            val file = config?.let { File.createTempFile("wiretest", ".json").apply { writeText(it); deleteOnExit() } }
            stub = BackendStub.start(port, file)
            return stub
        }
    }

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val repo get() = DataStoreGameRepository(app)
    private val engine = GameEngine(LocalGameConfig().gameRules, SeededRng(7))

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * DataStore runs an edit's transform in the caller's context: a view-model write left waiting
     * for the main looper when the test ends would stall its store for every later test. So the
     * activities close and the looper drains first; then the next test's App starts against an
     * untouched stand-in. A late wallet sync of this App (the device and its sync state are shared)
     * would push this test's balance into the next test's wallet, so it has no balance to send.
     */
    @After
    fun settle() {
        app.walletSync.balanceProvider = null
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        freshBackend()
    }

    /** Saves [state] with 100 coins, no continue used, and a wallet baseline equal to the stand-in's new wallet. */
    private fun seed(state: GameState = engine.newGame(), onboardingSeen: Boolean = true) = runBlocking {
        repo.save(state.copy(coins = BackendStub.NEW_WALLET_COINS))
        repo.saveContinuesUsed(0)
        repo.saveOnboardingSeen(onboardingSeen)
        WalletSyncStore(app, App.WELCOME_GRANT_COINS).confirm(BackendStub.NEW_WALLET_COINS, 0)
    }

    /** Runs main-thread frames (background threads run between them) until [done] holds. */
    private fun until(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private fun launch(): ActivityController<MainActivity> {
        // Home's animations never end: frames run only as the test advances the clock.
        ShadowChoreographer.setPaused(true)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also(launched::add)
        until("Home with the saved run") { c.get().getString(R.string.new_game) in texts(c.get()) && vm(c).state.value != null }
        return c
    }

    private fun vm(c: ActivityController<MainActivity>) = ViewModelProvider(c.get())[GameViewModel::class.java]

    private fun nodes(activity: Activity): List<SemanticsNode> = buildList {
        fun walk(n: SemanticsNode) { add(n); n.children.forEach(::walk) }
        fun find(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(activity.window.decorView)
    }

    private fun texts(activity: Activity) = Start.screenTexts(activity.window.decorView)

    /** Clicks the nearest clickable holder of [text], as a tap on it would. */
    private fun click(activity: Activity, text: String) {
        var node = nodes(activity).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            ?: error("no '$text' on screen: ${texts(activity)}")
        while (SemanticsActions.OnClick !in node.config) node = node.parent ?: error("'$text' is not clickable")
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun requests(path: String) = stub.requests().count { it.split(' ')[1] == path }

    private fun events(name: String) = stub.analyticsEvents().filter { it.getString("event_name") == name }

    @Test
    fun gameOverContinueKeepsTheRunAndChargesCoins() {
        // A run with no move left: no two neighbours (diagonals too) hold the same value.
        val fresh = engine.newGame()
        val grid = List(fresh.board.rows) { r -> List(fresh.board.columns) { c -> 2 shl ((r % 2) * 2 + c % 2) } }
        val stuck = fresh.copy(board = Board.fromValues(grid), score = 1234L, nextTileId = 100L)
        seed(stuck)
        val c = launch()
        val vm = vm(c)
        val resume = c.get().getString(R.string.continue_game)
        until("the saved run offered") { resume in texts(c.get()) }
        click(c.get(), resume)
        until("the game-over card") { vm.gameOver.value != null && requests("/v1/sync/wallet") > 0 }
        val cost = vm.gameOver.value!!.continueCost
        val coins = vm.state.value!!.coins
        assertEquals(BackendStub.NEW_WALLET_COINS, coins)

        click(c.get(), c.get().getString(R.string.game_over_continue, NumberFormatter.format(cost.toLong())))
        until("the run resumed") { vm.gameOver.value == null }
        val s = vm.state.value!!
        assertEquals("the same run goes on", 1234L, s.score)
        assertEquals(coins - cost, s.coins)
        assertTrue(PathRules.hasAnyValidMove(s.board))
        // Saved, and the spend reaches the server wallet.
        until("the spend saved and synced") {
            runBlocking { repo.loadState()?.score == 1234L && repo.loadCoins() == coins - cost } &&
                stub.wallets().single().balance == coins - cost
        }
    }

    @Test
    fun onboardingIsMarkedSeenAfterItsLastStep() {
        seed(onboardingSeen = false)
        val c = launch()
        val a = c.get()
        click(a, a.getString(R.string.new_game))
        until("the first coach step") { a.getString(R.string.onboarding_next) in texts(a) }
        click(a, a.getString(R.string.onboarding_next))
        until("the last coach step") { a.getString(R.string.onboarding_done) in texts(a) }
        assertEquals(false, runBlocking { repo.loadOnboardingSeen() })
        click(a, a.getString(R.string.onboarding_done))
        until("onboarding saved as seen") { runBlocking { repo.loadOnboardingSeen() } == true }
        assertEquals(true, vm(c).onboardingSeen.value)
        until("the overlay gone") { a.getString(R.string.onboarding_done) !in texts(a) }
        until("steps and completion reported") { events("onboarding_done").isNotEmpty() && events("onboarding_step").size == 2 }
        assertEquals(listOf(1, 2), events("onboarding_step").map { it.getJSONObject("props").getInt("step") })
        assertEquals(false, events("onboarding_done").single().getJSONObject("props").getBoolean("skipped"))
    }

    @Test
    fun launchPopupFromBackendIsShownAndItsButtonActs() {
        val title = "خبر تازه"
        val url = "https://dortenia.example/news"
        freshBackend(
            """{"popup": {"id": "wiretest-${UUID.randomUUID()}", "title": "$title", "body": "بخش تازه آمد",
               "frequency": "once", "buttons": [
               {"label": "بخوان", "style": "primary", "action": {"kind": "external", "url": "$url"}},
               {"label": "بعداً", "action": {"kind": "dismiss"}}]}}""",
        )
        seed()
        val first = launch()
        until("the popup") { title in texts(first.get()) }
        click(first.get(), "بخوان")
        until("the popup closed") { title !in texts(first.get()) }
        val opened = shadowOf(first.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
        first.pause().stop().destroy()

        // Shown "once": the next launch fetches it again and keeps it hidden.
        val second = launch()
        until("the second fetch") { requests("/v1/messages") == 2 }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertFalse(title in texts(second.get()))
    }

    @Test
    fun updateRewardIsCreditedOnce() {
        seed()
        // The install was reported at an earlier version code, so this build (16) is an update.
        assertEquals("first_install", runBlocking { app.backend.reportUpdateVersion(15) }!!.status)
        val rewarded = BackendStub.NEW_WALLET_COINS + 50
        val first = launch()
        val title = first.get().getString(R.string.update_reward_title)
        until("the reward popup and the wallet") { title in texts(first.get()) && vm(first).state.value?.coins == rewarded }
        assertTrue(first.get().getString(R.string.update_reward_body, NumberFormatter.format(50L)) in texts(first.get()))
        click(first.get(), first.get().getString(R.string.update_reward_cta))
        until("the popup closed") { title !in texts(first.get()) }
        first.pause().stop().destroy()

        val second = launch()
        // Answered reports only: one the session sends again after a token refresh counts once.
        until("the second report and wallet sync") {
            stub.requests().count { it == "POST /v1/rewards/update 200" } == 3 && vm(second).state.value?.coins == rewarded
        }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertFalse(title in texts(second.get()))
        assertEquals(rewarded, vm(second).state.value?.coins)
        assertEquals(rewarded, stub.wallets().single().balance)
    }

    @Test
    fun backgroundAndBackStartsANewSessionAndSyncsTheWallet() {
        seed()
        val c = launch()
        val vm = vm(c)
        until("the first session and wallet sync") {
            events("session_start").size == 1 && requests("/v1/sync/wallet") > 0 && vm.state.value?.coins == BackendStub.NEW_WALLET_COINS
        }
        c.pause().stop()
        // While away the server credits an ad reward, and more than the 30-minute session idle passes.
        val credited = runBlocking { app.backend.claimAdReward("wiretest-${UUID.randomUUID()}") }!!.coins
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertEquals(BackendStub.NEW_WALLET_COINS, vm.state.value?.coins)

        c.restart().resume()
        until("a new session and the synced wallet") {
            events("session_start").size == 2 && vm.state.value?.coins == BackendStub.NEW_WALLET_COINS + credited
        }
        assertEquals(2, events("session_start").map { it.getString("session_id") }.distinct().size)
    }

    @Test
    fun purchaseReconcileRunsAtStart() {
        seed()
        val pending = PendingIapStore(app)
        val token = "wiretest-${UUID.randomUUID()}"
        runBlocking { pending.upsert(PendingPurchase("coins_pack_1", token, PendingStage.Verify)) }
        launch()
        // The stand-in rejects every purchase, so the reconcile drops the token once verified.
        until("the pending purchase verified and settled") {
            requests("/v1/iap/verify") > 0 && runBlocking { pending.all() }.none { it.purchaseToken == token }
        }
    }
}
