/*
 * Animates the coin total between values, draws tile numbers with a smaller unit suffix, and shows
 * a celebration modal for promotions. rememberCountingCoins keeps one CountingCoins across
 * recompositions and resets its from, to and progress whenever the coin total changes. TileLabel
 * formats a value through NumberFormatter and styles the unit apart from the digits.
 * CelebrationModal goes from the new-block card to an optional retirement card before it
 * dismisses.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.Tokens
import ir.dortenia.game.ui.theme.tileTextStyle
import kotlinx.coroutines.launch

@Composable
internal fun rememberCountingCoins(coins: Long): CountingCoins {
    val reduceMotion = LocalReduceMotion.current
    // Remembered without a key, so the same object outlives coin changes; a new coins value
    // restarts the effect below, which cancels any count still running.
    val state = remember { CountingCoins(coins) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(coins) {
        // An unchanged target means there is nothing new to count toward.
        if (coins == state.to) return@LaunchedEffect
        // Read before from and to are overwritten, so value() still reflects the previous count
        // and the new count continues from it.
        val before = state.value()
        if (reduceMotion) {
            // With reduced motion the counter jumps straight to the final total, with no count and
            // no bump.
            state.from = coins; state.to = coins
            state.progress.snapTo(1f)
            return@LaunchedEffect
        }
        val grew = coins > before
        state.from = before; state.to = coins
        state.progress.snapTo(0f)
        // Bump launches before the count starts. A smaller value is a
        // correction, not a reward: count only, no celebration.
        if (grew) scope.launch { animateCoinBump(state) }
        state.progress.animateTo(1f, tween(if (grew) 520 else 260, easing = Tokens.gameplayEasing))
    }
    return state
}

@Composable
fun TileLabel(value: Long, fontSize: TextUnit, color: Color, unitAlpha: Float) {
    val label = NumberFormatter.tileLabel(value)
    if (label.unit.isEmpty()) {
        Text(label.digits, color = color, fontSize = fontSize, maxLines = 1, style = tileTextStyle)
        return
    }
    val text = buildAnnotatedString {
        append(label.digits)
        // The unit is drawn at 62% of the digit size, e.g. 20sp digits get a 12.4sp unit, faded by
        // unitAlpha.
        withStyle(SpanStyle(color = color.copy(alpha = unitAlpha), fontSize = fontSize * Tokens.tileUnitScale, fontWeight = FontWeight.Medium)) {
            append(label.unit)
        }
    }
    // Digits and unit always read left to right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Text(text, color = color, fontSize = fontSize, softWrap = false, maxLines = 1, style = tileTextStyle)
    }
}

@Composable
internal fun CelebrationModal(promotion: Promotion?, onDismiss: () -> Unit) {
    if (promotion == null) return
    // Keyed on promotion, so each new promotion opens on its new-block card.
    var showRetirement by remember(promotion) { mutableStateOf(false) }
    val retirement = promotion.retirement
    ModalScrim {
        if (showRetirement && retirement != null) {
            RetirementCard(retirement, onDismiss)
        } else {
            // With a retirement pending, the first tap moves on to the retirement card.
            NewBlockCard(promotion, {
                if (retirement != null) showRetirement = true else onDismiss()
            }, retirement != null)
        }
    }
}
