/*
 * Builds the home screen: drifting tiles behind a column with a top HUD (avatar, coins, optional
 * offer, settings) and a scrollable body holding the Classic and Shapes mode cards and the daily
 * challenges. Every value arrives as a parameter and every action leaves through a callback. The
 * only local state is an intro progress that animates from 0 to 1, and a flag that asks for
 * confirmation before a new game replaces an existing run. The dialog and the reward popup are
 * drawn last in the root Box, so they sit above the rest.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.dortenia.game.engine.BoardShape
import ir.dortenia.game.engine.Shapes
import ir.dortenia.game.quest.DailyQuests
import ir.dortenia.game.quest.Difficulty
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/** Classic mode is a single 7×5 region (35 cells). */
internal val CLASSIC_BOARD = BoardShape("classic", List(7) { "XXXXX" })

@Composable
fun HomeScreen(
    best: Long,
    coins: Long,
    prevMilestone: Long,
    nextMilestone: Long,
    hasRun: Boolean,
    quests: DailyQuests?,
    questReward: QuestReward?,
    rewardFor: (Difficulty) -> Int,
    onClaimQuest: (Int) -> Unit,
    onDismissQuestReward: () -> Unit,
    avatarId: Int,
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenShop: () -> Unit,
    onContinue: () -> Unit,
    onNewGame: () -> Unit,
    /** Extra HUD content shown right after the coin counter. */
    coinOffer: @Composable () -> Unit = {},
    onOpenShapes: () -> Unit = {},
    shapesNew: Boolean = false,
    shapesUnlocked: Int = 0,
) {
    // Set only when New Game is tapped while a run exists. Both dialog buttons clear it, and only
    // the confirm button calls onNewGame.
    var confirmNewGame by remember { mutableStateOf(false) }
    // Honor the "reduce motion" setting: when set we start fully revealed
    // instead of playing the intro.
    val reduceMotion = LocalReduceMotion.current
    val colors = LocalDorteniaColors.current
    // remember keeps the first Animatable, so reduceMotion is read once. With it on, the value
    // starts at 1f and the card is fully revealed on the first frame. Toggling the setting later
    // does not reset the value.
    val intro = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // The Unit key runs this once when the screen enters composition, not on recomposition. With
    // motion allowed, progress goes from 0f to 1f over 850 ms.
    LaunchedEffect(Unit) {
        if (!reduceMotion) {
            intro.animateTo(1f, tween(850, easing = FastOutSlowInEasing))
        }
    }

    // Children of this Box draw in order: the background tiles, then the content column, then the
    // dialog and popup on top.
    Box(Modifier.fillMaxSize().background(colors.backgroundBrush())) {
        DriftingTiles(modifier = Modifier.fillMaxSize())

        // safeDrawing insets keep the HUD and body clear of system bars and cutouts. The tiles
        // behind still fill the whole screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            // ── Top HUD: profile avatar + coins on the left, settings on the right ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Tokens.screenPadding)
                    .padding(top = Tokens.screenPadding, bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // coinOffer goes last in this spaced row, so any content it emits sits 8 dp after
                // the coin counter.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        ProfileAvatar(avatarId, onOpenProfile)
                        CoinHud(coins, Modifier, onOpenShop)
                        coinOffer()
                    },
                )
                SettingsEntry(onOpenSettings)
            }

            // Scrollable body below the HUD, taking the remaining height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Tokens.screenPadding)
                    .padding(bottom = Tokens.screenPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The mode (Classic) is the centered hero card.
            // Reading intro.value during composition makes this body recompose on each animation
            // frame while the intro plays.
            ClassicModeCard(
                best = best,
                intro = intro.value,
                prevMilestone = prevMilestone,
                nextMilestone = nextMilestone,
                hasRun = hasRun,
                onContinue = onContinue,
                onNewGame = {
                    if (hasRun) confirmNewGame = true else onNewGame()
                },
            )
            Spacer(Modifier.height(12.dp))
            // total comes from Shapes.ALL, so the card can show how many shapes are unlocked out
            // of the full set.
            ShapesModeCard(
                onClick = onOpenShapes,
                isNew = shapesNew,
                unlocked = shapesUnlocked,
                total = Shapes.ALL.size,
            )
                Spacer(Modifier.height(24.dp))

                // When quests is null, DailyChallenges receives null rather than a list.
                DailyChallenges(
                    challenges = quests?.quests,
                    rewardFor = rewardFor,
                    onClaim = onClaimQuest,
                )
            }

        }

        // The dialog is composed only while the flag is set.
        if (confirmNewGame) {
            ConfirmDialog(
                onConfirm = {
                    confirmNewGame = false
                    onNewGame()
                },
                onCancel = { confirmNewGame = false },
            )
        }

        // The popup is always composed, even when questReward is null, and is placed 60 dp below
        // the top safe inset.
        QuestRewardPopup(
            reward = questReward,
            onDismiss = onDismissQuestReward,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(top = 60.dp),
        )
    }
}
