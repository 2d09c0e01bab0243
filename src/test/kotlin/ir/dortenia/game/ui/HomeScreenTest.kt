/*
 * Drives the real App and MainActivity against a BackendStub server, then checks the screens, the
 * view model and the server's records together. launch waits until the loaded state's coins match
 * the server wallet for this device. It then waits for the view model's jobs to finish and runs
 * one more wallet sync, so no in-flight sync can overwrite a coin change the test makes later.
 * Waits go through until, which advances the main looper in 50 ms steps so posted callbacks and
 * delayed work run. The @After close drops any pending debounced sync, finishes a last sync and
 * waits for the view model to go idle before closing, so no save is left waiting on the main
 * looper.
 */
package ir.dortenia.game.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.App
import ir.dortenia.game.MainActivity
import ir.dortenia.game.R
import ir.dortenia.game.data.DataStoreGameRepository
import ir.dortenia.game.data.RunSlot
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.engine.Shapes
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.SessionStore
import ir.dortenia.game.quest.DailyQuests
import ir.dortenia.game.quest.Difficulty
import ir.dortenia.game.quest.Quest
import ir.dortenia.game.quest.QuestType
import ir.dortenia.game.ui.theme.TileSet
import ir.dortenia.game.ui.theme.Tokens
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendStub

/** Drives the real App and MainActivity against the backend, Tapsell and Myket stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
class HomeScreenTest {
    /**
     * Empty because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use builds a new repository over the same persisted store that the app
     * writes.
     */
    private val repo get() = DataStoreGameRepository(context)
    /**
     * Reassigned by every launch call; close only acts on the latest scenario.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: GameViewModel

    /**
     * Expected texts are built from the same resources as the UI, so they match in any configured
     * language.
     */
    private fun s(id: Int, vararg args: Any): String = context.getString(id, *args)
    /**
     * Numbers in expected texts go through the same NumberFormatter, so digits and grouping match
     * what is shown.
     */
    private fun n(v: Long): String = NumberFormatter.format(v)

    /** Launches the activity and returns its view model once the run is loaded and the wallet agrees with the backend. */
    private fun launch(): GameViewModel {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The activity is the owner, so the provider returns the same GameViewModel instance the
        // screen uses.
        scenario.onActivity { vm = ViewModelProvider(it)[GameViewModel::class.java] }
        // The server's wallets are keyed by this device id.
        val device = runBlocking { SessionStore(context).deviceId() }
        // Null coins (state not loaded yet) or a missing server wallet keep the wait going.
        until(15_000) { vm.state.value?.coins.let { it != null && it == stub.wallet(device)?.balance } }
        // The launch's own syncs end first: one still adopting the server balance could undo a coin
        // change the test makes meanwhile.
        until(15_000) { vmIdle() }
        // After the launch's own work has ended, one full sync leaves local and server balances
        // settled before the test starts.
        syncWallet()
        return vm
    }

    /** Runs one wallet sync to its end, after any sync in flight (they share a lock). */
    private fun syncWallet() {
        // syncNow runs on the IO dispatcher, so the main thread stays free to idle its looper
        // inside until while the sync works.
        val sync = CoroutineScope(Dispatchers.IO).async { (context as App).walletSync.syncNow() }
        until { sync.isCompleted }
    }

    /**
     * Looks only at direct children of the viewModelScope job; true when none is still active.
     */
    private fun vmIdle() = vm.viewModelScope.coroutineContext.job.children.none { it.isActive }
    /**
     * The !! fails the test if the server holds no wallet for this device.
     */
    private fun serverCoins(): Long = stub.wallet(runBlocking { SessionStore(context).deviceId() })!!.balance
    private fun coins(vm: GameViewModel): Long = vm.state.value!!.coins
    private fun wait(m: SemanticsMatcher) = until { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(m: SemanticsMatcher) = until { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }

    /** Waits while the main looper's clock moves on, so the SDK stand-ins' posted callbacks and delays run. */
    private fun until(ms: Long = 10_000, condition: () -> Boolean) =
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
    /**
     * The click-action filter skips plain labels that show the same text as the button.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    /** Merges the first two-tile chain the board offers. */
    private fun GameViewModel.mergeOnce() {
        // mergeOnce needs a loaded state; the !! fails otherwise.
        val board = state.value!!.board
        val cells = board.tiles().map { it.first }
        // Tries every ordered pair of occupied cells, including a cell paired with itself. With
        // cells a, b and c that is aa, ab, ac, ba and so on, and the first pair PathRules accepts
        // is resolved. If the board allows no two-tile path, first throws.
        resolvePath(cells.flatMap { a -> cells.map { b -> listOf(a, b) } }.first { PathRules.isValidPath(it, board) })
    }

    /**
     * A save (from the view model or a wallet sync's adoption) whose DataStore edit still waits for
     * the main looper when the test ends would stall the game store for every later test, so the
     * saves finish, and the pending debounced sync is dropped, before the close.
     */
    @After fun close() {
        // A test that failed before launch has nothing to drain or close.
        if (!::scenario.isInitialized) return
        (context as App).walletSync.requestSyncDebounced(Long.MAX_VALUE)
        // Because syncs share a lock, this one starts only after any sync in flight and ends after
        // it.
        syncWallet()
        // Saves started by the view model must finish before the activity goes away.
        until { vmIdle() }
        scenario.close()
    }

    @Test
    fun homeShowsBestAndCoinsAndOpensEachSheet() {
        val vm = launch()
        vm.mergeOnce()
        val best = vm.state.value!!.best
        // One merge must raise the best score above zero, or the next wait would not prove
        // anything.
        assertTrue(best > 0)
        wait(hasContentDescription(n(best)))
        // The shop button's coin text is checked only after local coins match the server again.
        until { coins(vm) == serverCoins() }
        wait(hasContentDescription(s(R.string.shop_open)) and hasText(n(coins(vm))))

        // Each opener is paired with a text that appears only inside the sheet it opens.
        val sheets = listOf(
            hasContentDescription(s(R.string.theme_settings_open)) to s(R.string.settings_appearance),
            hasContentDescription(s(R.string.profile_open)) to s(R.string.profile_avatar_section),
            hasContentDescription(s(R.string.shop_open)) to s(R.string.shop_title),
            hasText(s(R.string.shapes_card_subtitle)) to s(R.string.shapes_subtitle),
        )
        for ((opener, marker) in sheets) {
            rule.onNode(opener).performClick()
            wait(hasText(marker))
            rule.onNodeWithContentDescription(s(R.string.sheet_close)).performClick()
            // Waiting for the marker to go keeps the closing sheet from covering the next opener.
            gone(hasText(marker))
        }
    }

    /** Wider than a dialog, the classic card and the daily quests keep to the dialog width, centred (their start is on the right). */
    @Test
    @Config(qualifiers = "w1000dp-h1100dp")
    fun onAWideScreenHomeCardsKeepToTheDialogWidth() {
        launch()
        val metrics = context.resources.displayMetrics
        // A card of the dialog width centred on the screen ends halfway between the screen's right
        // edge and the card's width. For example, a 1000 px screen with a 600 px card places the
        // card from 200 to 800, so cardEnd is 800.
        val cardEnd = (metrics.widthPixels + Tokens.dialogMaxWidth.value * metrics.density) / 2
        for (title in listOf(R.string.home_mode_classic, R.string.quests_title)) {
            val right = rule.onNodeWithText(s(title)).fetchSemanticsNode().boundsInRoot.right
            // The one-pixel allowance absorbs rounding from dp to pixel conversion.
            assertTrue("${s(title)} ends at $right, the card at $cardEnd", right <= cardEnd + 1)
        }
    }

    @Test
    fun newGameAsksForConfirmationOnlyWhenARunExists() {
        val vm = launch()
        vm.markOnboardingSeen()
        // A merge gives the run a score, which makes Continue appear.
        vm.mergeOnce()
        val score = vm.state.value!!.score
        wait(hasText(s(R.string.continue_game)))

        button(s(R.string.new_game)).performClick()
        wait(hasText(s(R.string.confirm_new_title)))
        button(s(R.string.cancel)).performClick()
        gone(hasText(s(R.string.confirm_new_title)))
        // Cancelling the confirmation must leave the run untouched.
        assertEquals(score, vm.state.value!!.score)

        button(s(R.string.new_game)).performClick()
        button(s(R.string.confirm_new_start)).performClick()
        wait(hasContentDescription(s(R.string.back_button)))
        // Confirming starts a new run at zero.
        assertEquals(0L, vm.state.value!!.score)

        // Without a run, New game starts at once.
        rule.onNodeWithContentDescription(s(R.string.back_button)).performClick()
        wait(hasText(s(R.string.new_game)))
        // The new run has had no moves, so Home offers no Continue, and New game must start
        // without asking.
        rule.onNodeWithText(s(R.string.continue_game)).assertDoesNotExist()
        button(s(R.string.new_game)).performClick()
        wait(hasContentDescription(s(R.string.back_button)))
        rule.onNodeWithText(s(R.string.confirm_new_title)).assertDoesNotExist()
    }

    @Test
    fun claimingAQuestCreditsItsCoinsHereAndOnTheBackend() {
        // Locale.US keeps the date in ASCII digits whatever the default locale is.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The first two quests already have progress equal to their targets, so they are
        // claimable. The hard one has no progress and is not.
        val quests = listOf(
            Quest(QuestType.MERGES_TODAY, Difficulty.Easy, 10, progress = 10),
            Quest(QuestType.SCORE_IN_RUN, Difficulty.Medium, 5_000, progress = 5_000),
            Quest(QuestType.CHAIN_LENGTH, Difficulty.Hard, 9),
        )
        // Saved before launch so the app starts with these quests.
        runBlocking { repo.saveQuests(DailyQuests(today, quests)) }
        val vm = launch()
        val reward = vm.questRewardCoins(Difficulty.Easy)
        val before = coins(vm)
        val claimed = vm.stats.value.questsClaimed

        // The claim button's label contains the reward amount, and it may sit below the fold,
        // hence the scroll.
        button(s(R.string.quest_claim_amount, n(reward.toLong()))).performScrollTo().performClick()
        wait(hasText(s(R.string.quest_claimed)))
        rule.onNodeWithText(s(R.string.quest_claim_amount, n(reward.toLong()))).assertDoesNotExist()
        assertEquals(claimed + 1, vm.stats.value.questsClaimed)
        wait(hasContentDescription(s(R.string.shop_open)) and hasText(n(before + reward)))
        until { serverCoins() == before + reward }
        // The claimed flag of the first quest must reach the persisted store, not just the screen.
        until { runBlocking { repo.loadQuests() }!!.quests[0].claimed }

        // The quests sheet, opened from the game screen, claims the next one.
        vm.markOnboardingSeen()
        // Either Continue or New game is shown depending on whether a run exists; the first
        // clickable one enters the game screen.
        rule.onAllNodes((hasText(s(R.string.continue_game)) or hasText(s(R.string.new_game))) and hasClickAction())[0].performClick()
        rule.onNodeWithContentDescription(s(R.string.quests_title)).performClick()
        val medium = vm.questRewardCoins(Difficulty.Medium).toLong()
        button(s(R.string.quest_claim_amount, n(medium))).performClick()
        // Both rewards add up locally, and the second quest is marked claimed in the view model.
        until { coins(vm) == before + reward + medium && vm.quests.value!!.quests[1].claimed }
    }

    @Test
    fun shopListsTheBackendCatalogAndAPurchaseEndsUnpaid() {
        val vm = launch()
        val before = coins(vm)
        rule.onNodeWithContentDescription(s(R.string.shop_open)).performClick()
        // Prices and the remove-ads card come only from the backend catalog.
        for (price in listOf(19_000L, 49_000L, 119_000L, 59_000L)) wait(hasText(s(R.string.shop_price_toman, n(price))))
        rule.onNodeWithText(s(R.string.shop_no_ads_title)).assertExists()
        rule.onNodeWithText(s(R.string.shop_badge_popular)).assertExists()

        // The billing client answers every purchase as user-cancelled, which the app must report
        // with the cancelled toast.
        rule.onAllNodes(hasText(s(R.string.shop_buy)) and hasClickAction())[0].performClick()
        until { ShadowToast.getTextOfLatestToast() == s(R.string.shop_cancelled_toast) }
        // After the cancel, the Buy button is usable again.
        rule.onAllNodes(hasText(s(R.string.shop_buy)) and hasClickAction())[0].assertIsEnabled()
        assertEquals(before, coins(vm))
        // An unpaid purchase must never reach the server's verify endpoint.
        assertFalse(stub.requests().any { it.startsWith("POST /v1/iap/verify") })
    }

    @Test
    fun watchingAnAdCreditsCoinsThroughTheStandIns() {
        val vm = launch()
        val before = coins(vm)
        val perView = 20L
        // The ad pill's description contains the per-view amount, so a different reward would fail
        // this lookup.
        rule.onNodeWithContentDescription(s(R.string.ad_pill_desc, n(perView))).performClick()
        until { serverCoins() == before + perView }
        wait(hasContentDescription(s(R.string.shop_open)) and hasText(n(before + perView)))
        // The credit reached the server through the rewards endpoint and was answered 200.
        assertTrue(stub.requests().contains("POST /v1/rewards/ad 200"))
    }

    @Test
    fun anAvatarNeedsCoinsThenUnlocksAndTheNameIsSaved() {
        val vm = launch()
        val price = 1_000L // avatar 11, the tiger
        // The test relies on the starting wallet being below the avatar's price.
        assertTrue(coins(vm) < price)
        rule.onNodeWithContentDescription(s(R.string.profile_open)).performClick()
        wait(hasText("🐯"))
        rule.onNodeWithText("🐯").performScrollTo().performClick()
        // The message shows the shortfall: with 300 coins and a price of 1,000, it shows 700.
        val short = s(R.string.avatar_need_coins, n(price - coins(vm)))
        wait(hasText(short))
        // A tap without enough coins must neither buy nor select the avatar.
        assertFalse(11 in vm.ownedAvatars.value || vm.profile.value.avatarId == 11)

        vm.addCoins(price.toInt())
        val funded = coins(vm)
        // Once the coins cover the price, the shortfall message goes away.
        gone(hasText(short))
        // The second tap buys and selects the avatar at once, with no confirmation step.
        rule.onNodeWithText("🐯").performClick()
        assertEquals(11, vm.profile.value.avatarId)
        assertTrue(11 in vm.ownedAvatars.value)
        assertEquals(funded - price, coins(vm))
        wait(hasText(s(R.string.avatar_tiger)))

        rule.onNodeWithContentDescription(s(R.string.profile_edit_name)).performScrollTo().performClick()
        // Replaces the whole name field rather than appending to the current name.
        rule.onNode(hasSetTextAction()).performTextReplacement("سارا")
        rule.onNodeWithContentDescription(s(R.string.profile_save_name)).performClick()
        wait(hasText("سارا"))
        // The name and the avatar must both reach the persisted profile.
        until { runBlocking { repo.loadProfile() }.let { it.name == "سارا" && it.avatarId == 11 } }
        // The server wallet ends with the price taken off the funded balance.
        until { serverCoins() == funded - price }
    }

    @Test
    fun aSettingsToggleSurvivesARelaunchAndALockedTileSetCannotBePicked() {
        val vm = launch()
        val music = vm.settings.value.music
        rule.onNodeWithContentDescription(s(R.string.theme_settings_open)).performClick()
        wait(hasText(s(R.string.settings_music)))
        rule.onNodeWithText(s(R.string.settings_music)).performClick()
        assertEquals(!music, vm.settings.value.music)
        // The aurora set is locked, so tapping it must leave Classic selected.
        rule.onNodeWithText(s(R.string.tile_set_aurora)).performClick()
        assertEquals(TileSet.Classic, vm.tileSet.value)
        // The toggle must be persisted before the relaunch below, or the check after it would
        // prove nothing.
        until { runBlocking { repo.loadSettings() }.music == !music }

        // launch reassigns scenario and vm, so @After closes the second activity.
        scenario.close()
        assertEquals(!music, launch().settings.value.music)
    }

    @Test
    fun aBugReportReachesTheBackendAndAnEmptyOneCannotBeSent() {
        launch()
        rule.onNodeWithContentDescription(s(R.string.theme_settings_open)).performClick()
        wait(hasText(s(R.string.settings_report)))
        rule.onNodeWithText(s(R.string.settings_report)).performScrollTo().performClick()
        wait(hasText(s(R.string.report_hint)))
        // The count before sending, so the check below needs exactly one new report.
        val sent = stub.reports().size

        rule.onNodeWithText(s(R.string.report_send)).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // Tapping the disabled button must send nothing; the count below would be off by one
        // otherwise.
        rule.onNodeWithText(s(R.string.report_send)).assertIsNotEnabled().performClick()
        // Text with spaces around it is enabled, and the server must receive the message trimmed.
        rule.onNode(hasSetTextAction()).performTextReplacement("  the board froze  ")
        rule.onNodeWithText(s(R.string.report_send)).assertIsEnabled().performClick()
        wait(hasText(s(R.string.report_success_title)))

        val reports = stub.reports()
        assertEquals(sent + 1, reports.size)
        assertEquals("the board froze", reports.last().getString("message"))
        // The report carries the store flavour this build reports.
        assertEquals("myket", reports.last().getString("storeFlavor"))
        button(s(R.string.report_close)).performClick()
        gone(hasText(s(R.string.report_success_title)))
    }

    @Test
    fun aShapeUnlocksWithCoinsAndIsPlayed() {
        val vm = launch()
        vm.markOnboardingSeen()
        val price = 1_200L // the rocket
        val rocket = s(R.string.shape_rocket)
        // The test relies on the starting wallet being below the rocket's price.
        assertTrue(coins(vm) < price)
        rule.onNodeWithText(s(R.string.shapes_card_subtitle)).performClick()
        rule.onNodeWithContentDescription(s(R.string.shape_locked_desc, rocket)).performScrollTo().performClick()
        wait(hasText(s(R.string.shape_need_coins, n(price - coins(vm)))))
        // Without enough coins, tapping shows the shortfall and no unlock confirmation.
        rule.onNodeWithText(s(R.string.shape_unlock_confirm_title, n(price))).assertDoesNotExist()

        vm.addCoins(price.toInt())
        val funded = coins(vm)
        // With enough coins, the same tap opens the confirmation, and Yes buys the shape.
        rule.onNodeWithContentDescription(s(R.string.shape_locked_desc, rocket)).performClick()
        button(s(R.string.shape_unlock_confirm_yes)).performClick()
        assertTrue("rocket" in vm.ownedShapes.value)
        assertEquals(funded - price, coins(vm))

        // The ancestor filter picks the Play button on the rocket's card, not on another shape's
        // card.
        rule.onNode(hasText(s(R.string.shape_play)) and hasAnyAncestor(hasText(rocket))).performClick()
        wait(hasContentDescription(s(R.string.back_button)))
        until { vm.activeSlot.value == RunSlot.Shape("rocket") }
        val board = vm.state.value!!.board
        // The new run's board uses the rocket's mask.
        assertEquals(Shapes.byId("rocket")!!.mask, board.mask)
    }

    companion object {
        lateinit var stub: BackendStub

        @BeforeClass @JvmStatic fun up() {
            // One server serves every test in the class, so its wallets and request logs carry
            // over from test to test.
            stub = BackendStub.start()
            // Set before any test launches the activity.
            System.setProperty("dortenia.backend.url", stub.baseUrl)
        }

        @AfterClass @JvmStatic fun down() = stub.stop()
    }
}
