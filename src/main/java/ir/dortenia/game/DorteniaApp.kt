/*
 * Composes the whole app: a screen switch between home and game, with optional sheets, popups and
 * a coin-flight overlay stacked over it in one Box. Navigation and sheet visibility are saveable
 * state owned here. Game data comes from view-model flows collected with lifecycle awareness and
 * is passed down as values and callbacks. Effects keyed on the current screen pick the music
 * track, toggle frame sampling and preload ads, and purchase reconciliation runs on start and on
 * each resume. App-wide services are reached through the App container, and every use is
 * null-safe, so the UI still composes when the application context is not an App.
 */
package ir.dortenia.game

import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.dortenia.game.ads.TapsellBannerHost
import ir.dortenia.game.data.RunSlot
import ir.dortenia.game.engine.Shapes
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.PopupAction
import ir.dortenia.game.net.ReportDiagnostics
import ir.dortenia.game.net.bugReportBody
import ir.dortenia.game.shop.FallbackCatalog
import ir.dortenia.game.shop.ShopSku
import ir.dortenia.game.sound.MusicTrack
import ir.dortenia.game.ui.BugReportSheet
import ir.dortenia.game.ui.CoinFlightOverlay
import ir.dortenia.game.ui.FrameHealthMonitor
import ir.dortenia.game.ui.GameScreen
import ir.dortenia.game.ui.GameViewModel
import ir.dortenia.game.ui.Haptic
import ir.dortenia.game.ui.HapticPlayer
import ir.dortenia.game.ui.HomeScreen
import ir.dortenia.game.ui.LocalCoinFlight
import ir.dortenia.game.ui.PopupHost
import ir.dortenia.game.ui.ProfileSheet
import ir.dortenia.game.ui.QuestsSheet
import ir.dortenia.game.ui.SettingsSheet
import ir.dortenia.game.ui.ShapesSheet
import ir.dortenia.game.ui.ShopSheet
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Composable
fun DorteniaApp(model: GameViewModel) {
    // The State holder is kept alongside the delegated var because monitorFrames receives the
    // State itself, so it reads the screen's current value when it runs rather than a value
    // captured during this composition.
    val screenState = rememberSaveable { mutableStateOf(Screen.Home) }
    var screen by screenState
    // Each sheet flag is independent and saveable, so the flags survive configuration changes.
    // Later sheets in the Box below draw on top of earlier ones.
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var bugReportOpen by rememberSaveable { mutableStateOf(false) }
    var profileOpen by rememberSaveable { mutableStateOf(false) }
    var shopOpen by rememberSaveable { mutableStateOf(false) }
    var questsOpen by rememberSaveable { mutableStateOf(false) }
    var shapesOpen by rememberSaveable { mutableStateOf(false) }
    // The shape run being played, or null for the classic board.
    var playingShape by rememberSaveable { mutableStateOf<String?>(null) }

    val view = LocalView.current
    val context = LocalContext.current
    // Keyed on context, so a new player is built only when the context instance changes.
    val hapticPlayer = remember(context) { HapticPlayer(context) }
    // The lambda is remembered so the same function instance is handed to bindHapticHandler, the
    // onboarding callback and the coin-flight overlay across recompositions.
    val hapticFeedback = remember(hapticPlayer, view) {
        { haptic: Haptic -> playHaptic(model, hapticPlayer, view, haptic) }
    }
    bindHapticHandler(model, hapticFeedback)
    // Sound + analytics from the App container.
    val app = LocalContext.current.applicationContext as? App
    val sound = app?.sound
    val analytics = app?.analytics
    // No-ads ownership; false when the App container is unavailable.
    val noAds by (app?.noAdsFlow ?: MutableStateFlow(false))
        .collectAsStateWithLifecycle()
    // Unknown here (null): the watch-ad pill reads the live ads config itself and hides without
    // an offer.
    val adsEnabled = remember { mutableStateOf<Boolean?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    observeLifecycle(lifecycleOwner, sound, analytics, app, model, coroutineScope)

    // Music follows the active surface: the game screen plays the game
    // track, everything else the home track.
    LaunchedEffect(screen) {
        sound?.setMusicTrack(
            if (screen == Screen.Game) MusicTrack.Game else MusicTrack.Home,
        )
    }
    val frameHealth = remember {
        FrameHealthMonitor()
    }
    // Frame sampling runs only while the game screen is showing.
    DisposableEffect(screen) {
        val gameScreenActive = screen == Screen.Game
        // Moving from Home to Game first disposes the old effect, which reports false, then this
        // effect reports true for the new screen.
        frameHealth.onGameScreenActiveChanged(gameScreenActive, System.nanoTime())
        // This runs both when the screen key changes and when DorteniaApp leaves composition, so
        // sampling is switched off in either case.
        onDispose {
            frameHealth.onGameScreenActiveChanged(false, System.nanoTime())
        }
    }
    // Reports the gameplay frames when the app leaves composition on the game screen.
    monitorFrames(frameHealth, screenState, analytics)
    // Build version shown in settings, read once from the PackageManager.
    val versionName = remember {
        // runCatching absorbs a failing package lookup. A null versionName also falls back to the
        // empty string.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: ""
    }
    // Warm up the ads once the game screen is showing.
    LaunchedEffect(screen) {
        // The effect re-runs on every switch to Game, so preload is requested each time the game
        // screen is entered.
        if (screen == Screen.Game) {
            app?.interstitialAds?.preload()
            app?.rewardedAds?.preload()
        }
    }

    val resources = LocalResources.current
    // stringResource can only be called during composition, so the text is resolved here and
    // captured by the reset callback, which runs outside composition.
    val resetAllToast = stringResource(R.string.onboarding_reset_toast)
    // Purchases: reconcile pending ones on start and again on every resume.
    val controller = rememberPurchaseController(app)
    // Keyed on model, context and resources, so the toast uses the current resources. The coin
    // count is formatted with NumberFormatter before it goes into the string.
    val notifyGranted = remember<suspend (Int) -> Unit>(model, context, resources) {
        { coins ->
            model.onIapGranted()
            Toast.makeText(
                context,
                resources.getString(
                    R.string.shop_granted_toast,
                    NumberFormatter.format(coins),
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    // Reconcile runs once per controller; the ON_RESUME effect below repeats it, so a start may
    // reconcile twice and the coordinator is expected to tolerate that through its pending store.
    LaunchedEffect(controller) {
        // Nothing reconciles when there is no iapCoordinator.
        app?.iapCoordinator?.let { recoverAndReconcile(controller, it, notifyGranted) }
    }
    // The resume callback is not a coroutine, so it needs this scope to launch in. The scope is
    // cancelled when DorteniaApp leaves composition, which also cancels any reconcile still
    // running.
    val purchaseScope = rememberCoroutineScope()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        app?.iapCoordinator?.let { coordinator ->
            purchaseScope.launch {
                recoverAndReconcile(controller, coordinator, notifyGranted)
            }
        }
    }

    val state by model.state.collectAsStateWithLifecycle()
    val promotion by model.promotion.collectAsStateWithLifecycle()
    val newBlock by model.newBlock.collectAsStateWithLifecycle()
    val coinReward by model.coinReward.collectAsStateWithLifecycle()
    // The State object is kept so leaveGameOver can read the game-over value as it is when the
    // player leaves, not as it was when the callback was built. statsState below is kept for the
    // same reason.
    val gameOverState = model.gameOver.collectAsStateWithLifecycle()
    val gameOver by gameOverState
    val quests by model.quests.collectAsStateWithLifecycle()
    val questReward by model.questReward.collectAsStateWithLifecycle()
    val themeMode by model.themeMode.collectAsStateWithLifecycle()
    val tileSet by model.tileSet.collectAsStateWithLifecycle()
    val settings by model.settings.collectAsStateWithLifecycle()
    val profile by model.profile.collectAsStateWithLifecycle()
    val statsState = model.stats.collectAsStateWithLifecycle()
    val stats by statsState
    val ownedAvatars by model.ownedAvatars.collectAsStateWithLifecycle()
    val activeSlot by model.activeSlot.collectAsStateWithLifecycle()
    val ownedShapes by model.ownedShapes.collectAsStateWithLifecycle()
    val shapeBests by model.shapeBests.collectAsStateWithLifecycle()
    val shapesInProgress by model.shapesInProgress.collectAsStateWithLifecycle()

    // The shape is cleared first. The screen flips to Home only when the model invokes the
    // callback given to returnToClassic.
    val goHome: () -> Unit = {
        playingShape = null
        model.returnToClassic { screen = Screen.Home }
    }
    // Restore a saved shape run after recreation.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time DorteniaApp enters composition, using the
        // restored screen and shape.
        val shape = playingShape
        if (screen == Screen.Game && shape != null) {
            model.playShape(shape)
        }
    }
    // Home always shows the classic run.
    LaunchedEffect(screen) {
        // Reads activeSlot.value directly, so the check uses the model's slot at the moment the
        // effect runs. goHome sets screen to Home again, which leaves this effect's key unchanged
        // and does not re-trigger it.
        if (screen == Screen.Home && model.activeSlot.value != RunSlot.Classic) {
            goHome()
        }
    }
    val onboardingSeen by model.onboardingSeen.collectAsStateWithLifecycle()
    // Keyed on the boolean, so it re-runs only when a game-over appears or clears, not whenever
    // its contents change.
    LaunchedEffect(gameOver != null) {
        if (gameOver != null) {
            app?.interstitialAds?.preload()
        }
    }

    // Server-controlled popup fetched once at launch.
    var launchPopup by remember { mutableStateOf<ir.dortenia.game.net.PopupData?>(null) }
    LaunchedEffect(Unit) {
        // The result is assigned once. A null result leaves no popup shown.
        launchPopup = app?.messages?.popupToShow(16, "myket", Build.VERSION.SDK_INT)
    }
    // Coins granted once for installing an update.
    var updateRewardPopup by remember { mutableStateOf<ir.dortenia.game.net.PopupData?>(null) }
    LaunchedEffect(Unit) {
        // A failed call becomes null. A reward needs both granted and a positive coin count, so a
        // grant of 0 coins shows nothing. It calls the same onIapGranted hook that purchases use.
        val outcome = runCatching { app?.backend?.reportUpdateVersion(16) }.getOrNull()
        if (outcome != null && outcome.granted && outcome.coins > 0) {
            model.onIapGranted()
            updateRewardPopup = updateRewardPopupData(context, outcome.coins)
        }
    }
    val coinFlight = LocalCoinFlight.current
    Box {
        when (screen) {
            // Arguments are positional. The continue flag is true only when the saved score is
            // above 0. The last value counts the shapes that are free (price 0) or already owned.
            Screen.Home ->
                HomeScreen(
                    state?.best ?: 0L,
                    state?.coins ?: 0L,
                    model.prevCoinMilestone(state?.best ?: 0L),
                    model.nextCoinMilestone(state?.best ?: 0L),
                    (state?.score ?: 0L) > 0L,
                    quests,
                    questReward,
                    model::questRewardCoins,
                    model::claimQuest,
                    model::dismissQuestReward,
                    profile.avatarId,
                    { settingsOpen = true },
                    { profileOpen = true },
                    { shopOpen = true },
                    { screen = Screen.Game },
                    {
                        // The new game is started before switching, so the game screen opens on
                        // the fresh board.
                        model.newGame()
                        screen = Screen.Game
                    },
                    { HomeCoinPill(app, model, adsEnabled) },
                    { shapesOpen = true },
                    shapeBests.isEmpty() && shapesInProgress.isEmpty(),
                    Shapes.ALL.count { shape -> model.shapePrice(shape.id) == 0 || shape.id in ownedShapes },
                )
            Screen.Game -> {
                val s = state
                val shape = playingShape
                // A shape run waits until the model has switched to its slot.
                if (s != null && (shape == null || activeSlot == RunSlot.Shape(shape))) GameScreen(
                    s,
                    promotion,
                    coinReward,
                    gameOver,
                    model.prevCoinMilestone(s.score),
                    model.nextCoinMilestone(s.score),
                    model.powerUpCosts,
                    {
                        leaveGameOver(model, app, goHome, gameOverState, statsState)
                    },
                    model::resolvePath,
                    { powerUp, path -> applyPowerUp(model, powerUp, path) },
                    newBlock,
                    model::dismissNewBlock,
                    model::dismissPromotion,
                    { continueRun(model) },
                    { giveUpAndLeave(model, app, statsState, goHome) },
                    model::rewardedContinueReady,
                    model::preloadRewardedAd,
                    { recordContinueOfferShown(app) },
                    { onResult -> continueWithAd(model, onResult) },
                    model::dismissCoinReward,
                    { settingsOpen = true },
                    { shopOpen = true },
                    {
                        // Quests are refreshed just before the sheet opens, so it reflects the
                        // current day.
                        model.refreshQuestsIfNewDay()
                        questsOpen = true
                    },
                    { combo -> selectOnboarding(sound, hapticFeedback, combo) },
                    onboardingSeen == false,
                    { step -> trackOnboardingStep(app, step) },
                    { skipped ->
                        app?.analytics?.track("onboarding_done", mapOf("skipped" to skipped))
                        model.markOnboardingSeen()
                    },
                )
            }
        }
        // One banner at the bottom of Home, hidden while a sheet covers it.
        if (screen == Screen.Home) {
            // The third argument controls visibility. The banner hides whenever any of the six
            // sheets is open.
            TapsellBannerHost(
                app,
                "home",
                !(settingsOpen || bugReportOpen || profileOpen || shopOpen || questsOpen || shapesOpen),
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
            )
        }
        if (settingsOpen) {
            SettingsSheet(
                themeMode,
                model::setThemeMode,
                tileSet,
                model::setTileSet,
                model.classicBest(),
                settings,
                model::setMusic,
                model::setSound,
                { enabled ->
                    model.setHaptics(enabled)
                    // A confirmation haptic plays only when haptics are turned on, never when they
                    // are turned off.
                    if (enabled) hapticPlayer.play(Haptic.Select, view)
                },
                model::setReduceMotion,
                {
                    settingsOpen = false
                    // Settings closes before the bug report opens, so the two sheets do not stack.
                    bugReportOpen = true
                },
                {
                    model.resetOnboarding()
                    Toast.makeText(context, resetAllToast, Toast.LENGTH_SHORT).show()
                    settingsOpen = false
                },
                versionName,
                { settingsOpen = false },
                null,
            )
        }
        if (profileOpen) {
            ProfileSheet(
                profile,
                model.classicBest(),
                state?.coins ?: 0L,
                stats,
                model::setAvatar,
                model::setDisplayName,
                { profileOpen = false },
                ownedAvatars,
                model::unlockAvatar,
                app?.adCoinRewards,
                model::onIapGranted,
                app?.gameAnalytics,
            )
        }
        if (shapesOpen) {
            ShapesSheet(
                state?.coins ?: 0L,
                ownedShapes,
                shapeBests,
                shapesInProgress,
                model::shapePrice,
                { id, fresh ->
                    model.playShape(id, fresh)
                    // playShape is called before the screen changes. The Game branch then waits at
                    // its slot check until the model has switched.
                    playingShape = id
                    shapesOpen = false
                    screen = Screen.Game
                },
                model::unlockShape,
                { shapesOpen = false },
                app?.adCoinRewards,
                model::onIapGranted,
                app?.gameAnalytics,
            )
        }
        if (shopOpen) {
            // Remembered per app while the shop stays open. The built-in SKUs are used when there
            // is no repository or it returns null.
            val loadCatalog = remember<suspend () -> List<ShopSku>>(app) {
                { app?.catalogRepository?.catalog() ?: FallbackCatalog.skus }
            }
            ShopSheet(
                state?.coins ?: 0L,
                model::onIapGranted,
                { shopOpen = false },
                controller,
                loadCatalog,
                app?.gameAnalytics,
                app?.adCoinRewards,
                noAds,
            )
        }
        if (questsOpen) {
            // With no quests loaded, questsOpen stays true but no sheet is drawn.
            quests?.let { daily ->
                QuestsSheet(
                    daily.quests,
                    model::questRewardCoins,
                    questReward,
                    model::claimQuest,
                    model::dismissQuestReward,
                    { questsOpen = false },
                )
            }
        }
        if (bugReportOpen) {
            // Remembered without keys inside the open branch, so diagnostics are built once per
            // opening and discarded when the sheet closes.
            val diagnostics = remember {
                ReportDiagnostics(
                    16,
                    "myket",
                    Build.VERSION.SDK_INT,
                    Build.VERSION.RELEASE ?: "",
                    Build.MANUFACTURER + " " + Build.MODEL,
                    Locale.getDefault().toLanguageTag(),
                )
            }
            // With no backend, submission reports false.
            val submitReport = remember<suspend (String) -> Boolean>(app) {
                { text -> app?.backend?.submitReport(bugReportBody(text, diagnostics)) ?: false }
            }
            BugReportSheet(diagnostics, submitReport, { bugReportOpen = false })
        }
        launchPopup?.let { popup ->
            LaunchedEffect(popup.id) {
                app?.messages?.markShown(popup.id)
            }
            PopupHost(
                popup,
                { action ->
                    when (action) {
                        // Any action, including the ignored kinds, clears the popup afterwards.
                        PopupAction.Update -> openStoreForUpdate(context)
                        is PopupAction.External -> openExternalUrl(context, action.url)
                        is PopupAction.Deeplink -> openExternalUrl(context, action.target)
                        else -> {}
                    }
                    launchPopup = null
                },
                { launchPopup = null },
            )
        }
        updateRewardPopup?.let { popup ->
            PopupHost(popup, { updateRewardPopup = null }, { updateRewardPopup = null })
        }
        if (coinFlight != null) {
            // A tick plays only for coins that land; other results play nothing.
            CoinFlightOverlay(coinFlight, { landed -> if (landed) hapticFeedback(Haptic.Tick) })
        }
    }
}
