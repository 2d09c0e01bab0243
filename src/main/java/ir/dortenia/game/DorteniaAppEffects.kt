/*
 * Connects the Compose app shell to the game view model. Small helpers read and write MutableState
 * holders for the current screen, boolean flags and status messages. Composable effects attach
 * haptic handlers, lifecycle observers and frame monitoring, and each returns a disposable object
 * that receives what it set up. Lifecycle events fan out to sound, analytics, ads and the view
 * model. Plain functions turn UI actions such as leaving game over, power-ups, continues and
 * onboarding into view model calls, and some of them pass through an interstitial before
 * navigating.
 */
package ir.dortenia.game

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ir.dortenia.game.ads.RewardedOutcome
import ir.dortenia.game.engine.Position
import ir.dortenia.game.net.Analytics
import ir.dortenia.game.net.NetworkHealth
import ir.dortenia.game.net.PopupData
import ir.dortenia.game.profile.PlayerStats
import ir.dortenia.game.sound.SoundController
import ir.dortenia.game.ui.FrameHealthMonitor
import ir.dortenia.game.ui.GameOver
import ir.dortenia.game.ui.GameViewModel
import ir.dortenia.game.ui.Haptic
import ir.dortenia.game.ui.HapticPlayer
import ir.dortenia.game.ui.PowerUp
import ir.dortenia.game.ui.WatchAdForCoins
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The screen state always starts on Screen.Home, and flag states start false.
 */
private fun newScreenState(): MutableState<Screen> = mutableStateOf(Screen.Home)

private fun currentScreen(state: MutableState<Screen>): Screen = state.value

private fun setScreen(state: MutableState<Screen>, screen: Screen) {
    state.value = screen
}

private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun newMessageState(): MutableState<String?> = mutableStateOf(null)

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun setMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun readPopup(state: MutableState<PopupData>): PopupData = state.value

internal fun playHaptic(
    model: GameViewModel,
    player: HapticPlayer,
    view: View,
    haptic: Haptic,
) {
    // The haptics setting is read from settings.value on every call, so switching it off takes
    // effect on the next haptic with no rebinding.
    if (model.settings.value.haptics) player.play(haptic, view)
}

@Composable
internal fun bindHapticHandler(model: GameViewModel, handler: (Haptic) -> Unit) {
    // The keys are model and handler, so passing a new lambda instance re-runs the effect and
    // replaces model.onHaptic; HapticDisposable receives the model for when the keys change or the
    // effect leaves composition.
    DisposableEffect(model, handler) {
        model.onHaptic = handler
        HapticDisposable(model)
    }
}

@Composable
internal fun observeLifecycle(
    owner: LifecycleOwner,
    soundController: SoundController?,
    analytics: Analytics?,
    app: App?,
    model: GameViewModel,
    scope: CoroutineScope,
) {
    // scope is not a key, so only a change in owner, sound, analytics, app or model rebuilds and
    // re-registers the observer.
    DisposableEffect(owner, soundController, analytics, app, model) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    soundController?.onAppForeground()
                    analytics?.onForeground()
                    app?.interstitialPacer?.onSessionStart()
                    // The drained counts are tracked only when total is above zero and analytics
                    // exists, so a foreground with no recorded failures sends no network_health
                    // event.
                    val health = NetworkHealth.drain()
                    if (health.total > 0 && analytics != null) {
                        analytics.track(
                            "network_health",
                            mapOf(
                                "failures" to health.total,
                                "transport_failures" to health.transportFailures,
                                "server_failures" to health.serverFailures,
                            ),
                        )
                    }
                    // Ads settings are refreshed before the rewarded and interstitial ads are
                    // preloaded, and each ad call is skipped when app is null.
                    app?.refreshAdsSettings()
                    app?.rewardedAds?.preload()
                    app?.interstitialAds?.preload()
                }

                Lifecycle.Event.ON_STOP -> {
                    soundController?.onAppBackground()
                    analytics?.onBackground()
                }

                // Android delivers resume after start, so a return to the foreground reaches
                // onAppForeground from both branches; here the ads settings refresh runs in a
                // coroutine on scope instead of inline.
                Lifecycle.Event.ON_RESUME -> {
                    soundController?.onAppForeground()
                    model.syncWalletOnResume()
                    model.refreshQuestsIfNewDay()
                    scope.launch {
                        app?.refreshAdsSettings()
                    }
                }

                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // ObserverDisposable receives the same owner and observer that were registered on the line
        // above.
        ObserverDisposable(owner, observer)
    }
}

@Composable
internal fun monitorFrames(
    monitor: FrameHealthMonitor,
    screen: MutableState<Screen>,
    analytics: Analytics?,
) {
    DisposableEffect(monitor, screen, analytics) {
        // Monitoring starts at once only if the screen is already Game; the key is the state
        // object and not its value, so later screen changes do not re-run this effect.
        if (currentScreen(screen) == Screen.Game) monitor.start()
        PerformanceSnapshotDisposable(monitor, screen, analytics)
    }
}

private fun returnToClassic(model: GameViewModel, status: MutableState<String?>, screen: MutableState<Screen>) {
    // The status and screen reset run inside the callback, so they happen only when the model
    // invokes it.
    model.returnToClassic {
        setMessage(status, null)
        setScreen(screen, Screen.Home)
    }
}

private fun raiseFlag(state: MutableState<Boolean>) {
    writeFlag(state, true)
}

private fun openGame(screen: MutableState<Screen>) {
    setScreen(screen, Screen.Game)
}

private fun startNewGame(model: GameViewModel, screen: MutableState<Screen>) {
    // newGame runs before the screen switch, so the game screen opens on the fresh game.
    model.newGame()
    setScreen(screen, Screen.Game)
}

@Composable
internal fun HomeCoinPill(app: App?, model: GameViewModel, adsEnabled: State<Boolean?>) {
    // Shown unless ads are known to be disabled.
    if (adsEnabled.value != false) {
        // The IapGrantedRef is remembered per model, so recompositions reuse one instance; a null
        // adsEnabled value, meaning not yet known, still shows the pill.
        val onWatched = remember(model) { IapGrantedRef(model) }
        WatchAdForCoins(
            app?.adCoinRewards,
            onWatched,
            placement = "home_pill",
            analytics = app?.gameAnalytics,
            compact = true,
        )
    }
}

internal fun leaveGameOver(
    model: GameViewModel,
    app: App?,
    leave: () -> Unit,
    gameOver: State<GameOver?>,
    stats: State<PlayerStats>,
) {
    // The coin reward is dismissed before either exit path.
    model.dismissCoinReward()
    // An interstitial is considered only when a game-over result exists, and it gets the current
    // gamesPlayed count; otherwise leave runs at once.
    if (gameOver.value != null) {
        maybeShowInterstitial(app, stats.value.gamesPlayed) { leave() }
    } else {
        leave()
    }
}

internal fun applyPowerUp(model: GameViewModel, powerUp: PowerUp, targets: List<Position>) {
    // Swap reads two targets and Hammer and Magnet read one, so a shorter list throws
    // IndexOutOfBoundsException.
    when (powerUp) {
        PowerUp.Hammer -> model.useHammer(targets[0])
        PowerUp.Swap -> model.useSwap(targets[0], targets[1])
        PowerUp.Magnet -> model.useMagnet(targets[0])
    }
}

internal fun continueRun(model: GameViewModel) {
    model.continueRun()
}

internal fun recordContinueOfferShown(app: App?) {
    app?.gameAnalytics?.recordAdOfferShown("rewarded", "continue")
}

internal fun continueWithAd(model: GameViewModel, done: (Boolean, RewardedOutcome) -> Unit) {
    model.continueWithAd { ok, outcome -> done(ok, outcome) }
}

internal fun giveUpAndLeave(
    model: GameViewModel,
    app: App?,
    stats: State<PlayerStats>,
    leave: () -> Unit,
) {
    // Unlike leaveGameOver, this always routes through maybeShowInterstitial, after giving up and
    // dismissing the reward.
    model.giveUp()
    model.dismissCoinReward()
    maybeShowInterstitial(app, stats.value.gamesPlayed) { leave() }
}

private fun openQuests(model: GameViewModel, questsFlag: MutableState<Boolean>) {
    // Quests are refreshed before the flag is raised.
    model.refreshQuestsIfNewDay()
    writeFlag(questsFlag, true)
}

internal fun selectOnboarding(soundController: SoundController?, haptic: (Haptic) -> Unit, chainLength: Int) {
    // The chain length goes to the sound controller, and the Select haptic fires even when
    // soundController is null.
    soundController?.onSelect(chainLength)
    haptic(Haptic.Select)
}

internal fun trackOnboardingStep(app: App?, step: Int) {
    app?.analytics?.track("onboarding_step", mapOf("step" to step))
}
