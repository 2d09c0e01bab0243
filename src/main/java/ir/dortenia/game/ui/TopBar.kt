/*
 * Draws the game header: a control row with back, best score, coins, quests and settings, then a
 * hero slot and an indicator strip. The hero slot shows either the rolling score or a tile with
 * the value being dragged or just merged. Two LaunchedEffects share the hero state: one moves the
 * displayed score toward the current score, the other swaps between the score text and the result
 * tile with short scale animations. When reduce motion is on, every one of these animations
 * becomes an instant snap.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

@Composable
internal fun TopBar(
    score: Long,
    best: Long,
    coins: Long,
    prevMilestone: Long,
    nextMilestone: Long,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenShop: () -> Unit,
    onOpenDaily: () -> Unit,
    dragPreview: Long? = null,
    mergeResult: Long? = null,
    armedTool: PowerUp? = null,
) {
    val colors = LocalDorteniaColors.current
    val reduceMotion = LocalReduceMotion.current
    // A live drag preview wins over a finished merge result, and the score shows only when both
    // are null.
    val heroResult = dragPreview ?: mergeResult
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Row 1: back . best . coins . quests . settings
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.headerGroupGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GameIconButton(
                    onClick = onBack,
                    desc = stringResource(R.string.back_button),
                    glyph = { TopBarBackIcon(colors) },
                )
                BestChip(best)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.headerGroupGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CoinHud(coins, onAddCoins = onOpenShop)
                GameIconButton(
                    onClick = onOpenDaily,
                    desc = stringResource(R.string.quests_title),
                    glyph = { QuestsEntryIcon(colors.primary, Tokens.gameHeaderGlyphSize) },
                )
                GameIconButton(
                    onClick = onOpenSettings,
                    desc = stringResource(R.string.theme_settings_open),
                    glyph = { TopBarGearIcon(colors) },
                )
            }
        }
        // Hero score slot, then the armed-tool banner or the milestone progress bar
        val animatedScore = remember { Animatable(score.toFloat()) }
        // Restarts whenever the score or hero value changes. While a tile covers the slot the
        // score snaps instead of rolling, so the text already holds its final value when the tile
        // leaves. With no hero, a change from 100 to 132 rolls through values in between over 160
        // ms.
        LaunchedEffect(score, heroResult) {
            if (reduceMotion || heroResult != null) {
                animatedScore.snapTo(score.toFloat())
            } else {
                animatedScore.animateTo(score.toFloat(), tween(160, easing = MergeHeroEasing))
            }
        }
        // Lags behind heroResult so the tile stays drawn while it shrinks away after heroResult
        // has become null.
        var displayedMergeResult by remember { mutableStateOf<Long?>(null) }
        // Starts hidden if a hero value already exists on first composition.
        var scoreVisible by remember { mutableStateOf(heroResult == null) }
        val blockScale = remember { Animatable(1f) }
        val scoreScale = remember { Animatable(1f) }

        LaunchedEffect(heroResult) {
            if (heroResult != null) {
                // Returns early when this value is already shown and the score is hidden, so the
                // pop-in does not replay.
                if (displayedMergeResult == heroResult && !scoreVisible) return@LaunchedEffect
                scoreVisible = false
                if (reduceMotion) {
                    blockScale.snapTo(1f)
                    displayedMergeResult = heroResult
                    return@LaunchedEffect
                }
                // The tile starts at 94% size and grows to full size over 120 ms, which gives a
                // small pop.
                blockScale.snapTo(0.94f)
                displayedMergeResult = heroResult
                // Waits one frame so the tile is composed at 0.94 before the scale animation
                // begins.
                withFrameNanos { }
                blockScale.animateTo(1f, tween(120, easing = MergeHeroEasing))
            } else {
                // There is nothing to hide if no tile is shown, for example on first composition
                // with no hero value.
                if (displayedMergeResult == null) return@LaunchedEffect
                if (reduceMotion) {
                    displayedMergeResult = null
                    scoreScale.snapTo(1f)
                    scoreVisible = true
                    return@LaunchedEffect
                }
                scoreScale.snapTo(0.94f)
                scoreVisible = true
                coroutineScope {
                    launch { blockScale.animateTo(0f, tween(120, easing = MergeHeroEasing)) }
                    launch { scoreScale.animateTo(1f, tween(120, easing = MergeHeroEasing)) }
                }
                displayedMergeResult = null
            }
        }
        Box(
            Modifier.fillMaxWidth().height(Tokens.gameHeroScoreSlotHeight),
            contentAlignment = Alignment.Center,
        ) {
            // The tnum feature keeps digits at equal width, so the rolling number does not shift
            // sideways.
            Text(
                // Rolls toward each new score.
                NumberFormatter.format(animatedScore.value.roundToLong()),
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        scaleX = scoreScale.value
                        scaleY = scoreScale.value
                        // Hiding the text by alpha instead of removing it keeps the slot's layout
                        // fixed while the tile draws over it.
                        alpha = if (scoreVisible) 1f else 0f
                    },
                color = colors.textPrimary,
                fontSize = Tokens.gameHeroScoreTextSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )
            // The tile exists only while a result is displayed, and blockScale drives both its
            // pop-in and its shrink-out.
            displayedMergeResult?.let { result ->
                TileBlock(
                    value = result,
                    size = Tokens.gameHeroResultTileSize,
                    modifier = Modifier.graphicsLayer {
                        scaleX = blockScale.value
                        scaleY = blockScale.value
                    },
                )
            }
        }
        Box(
            Modifier.fillMaxWidth().height(Tokens.headerIndicatorHeight),
            contentAlignment = Alignment.Center,
        ) {
            // The fixed-height box lets the banner and the milestone bar replace each other
            // without moving the rows above.
            if (armedTool != null) {
                ArmingBanner(armedTool)
            } else {
                MilestoneBar(prevMilestone, nextMilestone, score)
            }
        }
    }
}
