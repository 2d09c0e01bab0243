/*
 * Holds small top-level callbacks for the game screen and a transient coin-reward popup. The
 * callbacks read and write `MutableState` holders owned by the caller, forward values to supplied
 * lambdas, or do nothing at all. `onPathMerged` and `onTextCommitted` pair a value write with a
 * counter increment, so each event carries a fresh number. `CoinRewardPopup` watches its `reward`
 * argument, shows the amount, and calls `onDismiss` after a fixed delay.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.ads.RewardedOutcome
import ir.dortenia.game.engine.GameState
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.engine.Position
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import kotlinx.coroutines.delay

/**
 * These empty bodies have no effect when called, whatever arguments they receive.
 */
internal fun noOpAction1() {}

internal fun noOpAction2() {}

internal fun noOpAction3() {}

/**
 * Invokes the callback at once with `false` and `Unavailable`, without starting any reward flow.
 */
internal fun rewardUnavailable(onResult: (Boolean, RewardedOutcome) -> Unit) =
    onResult(false, RewardedOutcome.Unavailable)

internal fun noOpAction4() {}

internal fun noOpAction5() {}

internal fun noOpAction6() {}

internal fun noOpIntAction1(i: Int) {}

internal fun noOpIntAction2(i: Int) {}

internal fun noOpBooleanAction(z: Boolean) {}

/**
 * Each read helper simply returns `state.value`; the type parameter lets one shape serve any state
 * type.
 */
private fun <T> readPowerUpState(state: MutableState<T>): T = state.value

private fun <T> readStringState(state: MutableState<T>): T = state.value
private fun <T> readIntState(state: MutableState<T>): T = state.value
private fun writeIntState(state: MutableState<Int>, value: Int) { state.value = value }

private fun <T> readMergeHeroEventState(state: MutableState<T>): T = state.value

private fun <T> readLongValue(state: MutableState<T>): T = state.value
private fun writeLongValue(state: MutableState<Long>, value: Long) { state.value = value }

/**
 * The text is stored first, then the counter is bumped by one. Committing the same text twice
 * still moves the counter, for example 4 → 5 → 6.
 */
internal fun onTextCommitted(state: MutableState<String?>, counter: MutableState<Int>, text: String) {
    setStringState(state, text)
    writeIntState(counter, readIntState(counter) + 1)
}

/**
 * Replaces any earlier bounds stored for the board.
 */
internal fun setOnboardingBoard(targets: OnboardingTargets, rect: Rect) { targets.board = rect }

/**
 * Forwards the value unchanged, including null.
 */
internal fun onLongUpdate(state: MutableState<Long?>, value: Long?) = setLongState(state, value)

internal fun onPathMerged(
    state: GameState,
    mergeSequence: MutableState<Long>,
    mergeHero: MutableState<MergeHeroEvent?>,
    path: List<Position>,
) {
    // Reads the board value at each position in path order and lets `PathRules.resultValue`
    // combine them. An empty path passes an empty list.
    val result = PathRules.resultValue(path.map { state.board.valueAt(it.row, it.column) })
    // The counter is incremented before the event is built, so the event carries the new number.
    // If it was 3, the event gets 4, and two merges with equal results still yield distinct
    // events.
    writeLongValue(mergeSequence, readLongValue(mergeSequence) + 1)
    setMergeHeroEventState(mergeHero, MergeHeroEvent(result, readLongValue(mergeSequence)))
}

internal fun onPathSelected(function: (List<Position>) -> Unit, path: List<Position>) =
    function(path)

internal fun clearPowerUp(state: MutableState<PowerUp?>) = setPowerUpState(state, null)

/**
 * The power-up is cleared before `function` runs, so anything `function` reads already sees null.
 */
internal fun clearPowerUpAndSelect(function: (String) -> Unit, id: String, state: MutableState<PowerUp?>) {
    setPowerUpState(state, null)
    function(id)
}

/**
 * Picking the selected power-up again clears it (A → null). Picking another one while A is
 * selected switches to it (A → B).
 */
internal fun togglePowerUp(state: MutableState<PowerUp?>, powerUp: PowerUp) {
    setPowerUpState(state, if (readPowerUpState(state) == powerUp) null else powerUp)
}

/**
 * `select(id)` always runs before `action`.
 */
internal fun selectAndRun(select: (String) -> Unit, id: String, action: () -> Unit) {
    select(id)
    action()
}

/**
 * Replaces any earlier bounds stored for the power bar.
 */
internal fun onPowerBarBounds(targets: OnboardingTargets, rect: Rect) { targets.powerBar = rect }

/**
 * Only `Dismissed` chooses `notFinished`. Every other outcome, such as `Unavailable`, chooses `noVideo`.
 */
internal fun onRewardOutcome(showHint: (String) -> Unit, notFinished: String, noVideo: String, outcome: RewardedOutcome) =
    showHint(if (outcome != RewardedOutcome.Dismissed) noVideo else notFinished)

private fun <T> readLongState(state: MutableState<T>): T = state.value

// ── COIN REWARD POPUP ──

/**
 * Short-lived "+coins" feedback. Once a non-null [reward] arrives it is shown for 1.5 s,
 * then [onDismiss] is called.
 */
@Composable
internal fun CoinRewardPopup(
    reward: CoinReward?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hold the last amount so the popup can animate out without flashing "+0 coins".
    var amount by remember { mutableStateOf(0) }
    // Keyed on `reward`: a new value cancels a pending delay and restarts it, so `onDismiss` fires
    // only for the latest reward. A null key does nothing and leaves `amount` as it was.
    LaunchedEffect(reward) {
        if (reward != null) {
            amount = reward.amount
            delay(1_500)
            onDismiss()
        }
    }

    val c = LocalDorteniaColors.current
    val reduceMotion = LocalReduceMotion.current
    // With reduced motion there is no transition. Otherwise the popup slides by a third of its
    // height and fades.
    val enter =
        if (reduceMotion) EnterTransition.None else slideInVertically { height -> height / 3 } + fadeIn()
    val exit =
        if (reduceMotion) ExitTransition.None else slideOutVertically { height -> height / 3 } + fadeOut()
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Visibility follows only whether `reward` is non-null. The retained `amount` keeps the
        // text filled while the exit animation plays.
        AnimatedVisibility(visible = reward != null, enter = enter, exit = exit) {
            Row(
                modifier =
                    Modifier
                        .padding(8.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(c.surface)
                        .border(1.dp, c.chrome, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "🪙", fontSize = 16.sp)
                Spacer(Modifier.width(6.dp))
                // The amount is shown in Persian digits with a leading plus sign.
                Text(
                    text = "+${NumberFormatter.format(amount)} سکه",
                    color = c.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}
