/*
 * Supplies small Compose pieces for the game screen: a centered label styled from the theme, and
 * an accent button that passes its text and click handler to PrimaryTactileButton. One-line
 * helpers write nullable MutableState values, read Boolean State values, or negate integer
 * offsets, acting only on what they are given.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

@Composable
internal fun ModalWord(text: String) {
    // Centers a small modal label in a row of mini-tile height.
    Box(Modifier.height(Tokens.miniTileSize), contentAlignment = Alignment.Center) {
        Text(
            text,
            color = LocalDorteniaColors.current.textSecondary,
            fontSize = Tokens.dialogBodySize
        )
    }
}

@Composable
fun AccentButton(text: String, onClick: () -> Unit) {
    // All styling, size and corner radius included, comes from PrimaryTactileButton.
    PrimaryTactileButton(text, onClick)
}

private fun alwaysFalse(): Boolean = false
// Small shared helpers that set or read UI state.
internal fun setLongState(state: MutableState<Long?>, value: Long?) { state.value = value }
/**
 * Writing null clears the state, and any composable reading it recomposes.
 */
internal fun setPowerUpState(state: MutableState<PowerUp?>, value: PowerUp?) { state.value = value }
internal fun setStringState(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setMergeHeroEventState(state: MutableState<MergeHeroEvent?>, value: MergeHeroEvent?) { state.value = value }
private fun setTopBarLongState(state: MutableState<Long?>, value: Long?) { state.value = value }
/**
 * Reading value inside composition subscribes the caller to later changes.
 */
private fun readGameOverFlag(state: State<Boolean>): Boolean = state.value
private fun readQuietTextFlag(state: State<Boolean>): Boolean = state.value

private fun zeroProgress(): Float = 0f
// Offset functions for the coin-reward popup that negate the given value.
private fun negateCoinRewardOffset78(v: Int): Int = -v
/**
 * For example, 12 becomes -12, while Int.MIN_VALUE overflows and stays Int.MIN_VALUE.
 */
private fun negateCoinRewardOffset80(v: Int): Int = -v
