/*
 * Builds the in-game screen as a full-size Box: a Column holds the top bar, the board and the
 * power-up bar, and the modals, the coin popup and the onboarding overlay are stacked over it.
 * Screen-local state connects these pieces. The board's callbacks set the drag preview and the
 * short-lived merge hero that the top bar shows. The power-up bar arms a power-up, and the board
 * clears it when the power-up is used or rejected. Each transient hint gets a counter bump, which
 * restarts its own timeout.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.ads.RewardedOutcome
import ir.dortenia.game.config.PowerupCosts
import ir.dortenia.game.engine.GameState
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.engine.Position
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlinx.coroutines.delay

/**
 * Durations are in milliseconds. Int values fit Compose animation specs, and Long values fit
 * coroutine delay, which takes a Long.
 */
private const val COIN_COUNT_DOWN_MS = 260
private const val COIN_COUNT_UP_MS = 520
private const val COIN_HUD_BUMP = 0.06f
private const val COIN_ICON_BUMP = 0.38f
private const val COIN_ICON_TILT = -18.0f
private const val LABEL_SLOT_EMS = 3.6f
private const val MERGE_HERO_ENTER_MS = 120
private const val MERGE_HERO_ENTRANCE_SCALE = 0.94f
private const val MERGE_HERO_EXIT_MS = 120
private const val MERGE_HERO_RESULT_MS = 180L
private const val MILESTONE_FINISH_MS = 140
private const val MILESTONE_GLOW_MS = 480
private const val MILESTONE_GLOW_WHITEN = 0.55f
private const val MILESTONE_HOLD_MS = 260L
private const val MILESTONE_ICON_BUMP = 0.35f
private const val POPUP_MS = 1500L
private const val SCRIM_FADE_MS = 200
private const val TRANSIENT_HINT_MS = 1300L

/**
 * These are internal rather than private, so other files in this module can share this easing and
 * the track icon size.
 */
internal val MergeHeroEasing: Easing = Tokens.gameplayEasing
private val TRACK_HEIGHT = 7.dp
internal val TRACK_ICON_SIZE = 14.dp
/**
 * A damping ratio of 1 is critical damping, so the fill settles without overshooting.
 */
private val MilestoneFillSpring: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 400f)

/**
 * Holds no game logic of its own: every game action is forwarded through the callbacks, and only
 * UI-local state such as arming, hints and the merge hero lives here.
 */
@Composable
fun GameScreen(
    state: GameState,
    promotion: Promotion?,
    coinReward: CoinReward?,
    gameOver: GameOver?,
    prevMilestone: Long = 0L,
    nextMilestone: Long = 0L,
    powerupCosts: PowerupCosts,
    onHome: () -> Unit,
    onResolve: (List<Position>) -> Unit,
    onUsePowerUp: (PowerUp, List<Position>) -> Unit,
    newBlock: NewBlock? = null,
    onDismissNewBlock: () -> Unit = {},
    onDismissPromotion: () -> Unit,
    onContinue: () -> Unit,
    onGiveUp: () -> Unit,
    adContinueReady: () -> Boolean = { false },
    onPreloadAd: () -> Unit = {},
    onVideoOfferShown: () -> Unit = {},
    /** Attempts the video continue; the callback reports whether it happened and the outcome. */
    onContinueWithAd: ((Boolean, RewardedOutcome) -> Unit) -> Unit = {},
    onDismissCoinReward: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenShop: () -> Unit = {},
    onOpenDaily: () -> Unit = {},
    onConnect: (Int) -> Unit = {},
    showOnboarding: Boolean = false,
    onOnboardingStep: (Int) -> Unit = {},
    onOnboardingDone: (Boolean) -> Unit = {},
) {
    // Last value reported by the board, forwarded to the top bar.
    var dragPreview by remember { mutableStateOf<Long?>(null) }
    // Active power-up being aimed at the board (null = normal play).
    var armed by remember { mutableStateOf<PowerUp?>(null) }
    // First-launch onboarding anchors (board + power-up bar). Function-scope so
    // `showOnboarding` can float above every modal/layer below.
    val targets = remember { OnboardingTargets() }
    // A transient inline hint shown briefly over the board.
    var transientHint by remember { mutableStateOf<String?>(null) }
    // Bumped each time a hint is shown; keys the hint timeout.
    var hintCounter by remember { mutableStateOf(0) }
    // Merge hero: shown for MERGE_HERO_RESULT_MS, then cleared unless a newer
    // event replaced it meanwhile.
    var mergeHero by remember { mutableStateOf<MergeHeroEvent?>(null) }
    // Sequence counter for merge hero events.
    var mergeSequence by remember { mutableStateOf(0L) }

    // Keyed on the event's sequence number, so every merge restarts this effect even when the
    // merged value repeats.
    LaunchedEffect(mergeHero?.sequence) {
        val event = mergeHero ?: return@LaunchedEffect
        // For example, merge 3 at 0 ms and merge 4 at 100 ms: the new key cancels the first wait,
        // and merge 4 is cleared at 280 ms.
        delay(MERGE_HERO_RESULT_MS)
        val current = mergeHero
        // The sequence check stops this effect from clearing a newer event that replaced the one
        // it was started for.
        if (current != null && current.sequence == event.sequence) mergeHero = null
    }

    // The counter rises even when the message is unchanged, so showing the same hint twice still
    // restarts its 1300 ms timeout.
    val showHint: (String) -> Unit = { message ->
        transientHint = message
        hintCounter += 1
    }

    // Clears the transient hint after TRANSIENT_HINT_MS; re-keyed by each new hint.
    LaunchedEffect(hintCounter) {
        // On first composition the counter is 0 and no hint is set, so nothing is scheduled.
        if (transientHint != null) {
            // A new hint changes the key and cancels this wait, so only the latest hint's timer
            // clears the text.
            delay(TRANSIENT_HINT_MS)
            transientHint = null
        }
    }

    // Resolved here so the non-composable callbacks below can use them.
    val needTwo = stringResource(R.string.powerup_need_two)
    // Shown when the power-up bar reports that the coins cannot cover a power-up.
    val insufficient = stringResource(R.string.powerup_insufficient)
    // The next two strings are the game-over hints: one for a rewarded ad that was dismissed, one
    // for any other failed video outcome.
    val noVideo = stringResource(R.string.game_over_no_video)
    val adNotFinished = stringResource(R.string.game_over_ad_not_finished)

    // Disarm any pending power-up when a modal takes over.
    LaunchedEffect(promotion) { if (promotion != null) armed = null }
    // Keyed on the model object, so arming is cleared each time a new non-null game-over value
    // arrives, not only the first time.
    LaunchedEffect(gameOver) { if (gameOver != null) armed = null }

    val colors = LocalDorteniaColors.current
    // Box draws later children on top, so the order below sets the layering: play column, modals,
    // coin popup, then onboarding.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.backgroundBrush()),
        contentAlignment = Alignment.TopStart,
    ) {
        // The safe-drawing insets keep the HUD and board clear of system bars and display cutouts.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = Tokens.gameSideMarginH, vertical = Tokens.gameSideMargin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // mergeValue is non-null only during the 180 ms merge hero window.
            TopBar(
                score = state.score,
                best = state.best,
                coins = state.coins,
                prevMilestone = prevMilestone,
                nextMilestone = nextMilestone,
                onBack = onHome,
                onOpenSettings = onOpenSettings,
                onOpenShop = onOpenShop,
                onOpenDaily = onOpenDaily,
                dragPreview = dragPreview,
                mergeResult = mergeHero?.value,
                armedTool = armed
            )
            Spacer(Modifier.height(Tokens.sectionGap))
            // The transient hint renders inside the board region, at its bottom.
            Box(
                Modifier.fillMaxWidth().weight(1f).captureOnboardingTarget { targets.board = it },
                contentAlignment = Alignment.Center,
            ) {
                // Arguments in order: board, drag-preview sink, resolve, merge report, modifier,
                // armed power-up, disarm, power-up use, rejected-target handler, connect, the
                // negation of showOnboarding, and the last result id.
                BoardView(
                    state.board,
                    { dragPreview = it },
                    { onResolve(it) },
                    { cells ->
                        mergeSequence += 1
                        // The value is the engine's merge result: the sum of the board values at
                        // the merged cells rounded up to a power of two; for example, 2, 2 and 2
                        // give 8.
                        mergeHero = MergeHeroEvent(
                            sequence = mergeSequence,
                            value = PathRules.resultValue(cells.map { state.board.valueAt(it.row, it.column) }),
                        )
                    },
                    Modifier.fillMaxSize(),
                    armed,
                    { armed = null },
                    onUsePowerUp,
                    {
                        // Disarming first also removes the dim layer, so the need-two hint appears
                        // over a lit board.
                        armed = null
                        showHint(needTwo)
                    },
                    onConnect,
                    !showOnboarding,
                    state.lastResultId,
                )
                // Dim only the playable board while a power-up is armed; the
                // hint, HUD and panel stay fully lit.
                if (armed != null) {
                    // matchParentSize sizes the dim layer to the board Box without affecting how
                    // it is measured. The clip matches the board's rounded corners.
                    Box(
                        Modifier.matchParentSize().clip(RoundedCornerShape(Tokens.boardCornerRadius))
                            .background(colors.boardDim)
                    )
                }
                // The hint is drawn after the dim layer, so it stays fully lit while a power-up is
                // armed.
                transientHint?.let {
                    Box(Modifier.align(Alignment.BottomCenter).padding(bottom = Tokens.sectionGap)) {
                        HintText(it, colors.primary)
                    }
                }
            }
            Spacer(Modifier.height(Tokens.sectionGap))
            // Selecting a power-up here writes armed, which both the board and the top bar read.
            PowerUpBar(
                coins = state.coins,
                costs = powerupCosts,
                armed = armed,
                { armed = it },
                {
                    // The hint is set before the shop callback runs, so the reason is already in
                    // state when the shop opens.
                    showHint(insufficient)
                    onOpenShop()
                },
                modifier = Modifier.fillMaxWidth().captureOnboardingTarget { targets.powerBar = it },
            )
            Spacer(Modifier.height(Tokens.sectionGap))
        }

        CelebrationModal(promotion, onDismissPromotion)
        NewBlockModal(newBlock, onDismissNewBlock)
        // Dismissed maps to the not-finished hint, and every other failed outcome maps to the
        // no-video hint.
        GameOverModal(gameOver, state.coins, state.best, onContinue, onGiveUp,
            adContinueReady, onPreloadAd, onVideoOfferShown, onContinueWithAd,
            { outcome -> showHint(if (outcome == RewardedOutcome.Dismissed) adNotFinished else noVideo) },
            onOpenShop)
        // Pinned to the top centre, 96 dp below the safe-drawing inset, so it sits beneath the top
        // bar area.
        CoinRewardPopup(
            coinReward,
            onDismissCoinReward,
            Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(top = 96.dp),
        )

        // First-launch onboarding: floats above every modal/layer.
        if (showOnboarding) {
            // As the last child, the overlay covers every modal. It reads the board and power-up
            // bar rectangles captured earlier in this layout pass.
            OnboardingOverlay(targets = targets, onStepShown = onOnboardingStep, onDone = onOnboardingDone)
        }
    }
}
