/*
 * Draws two game cards: one for when a tile value is retired and one for when the game is over.
 * The retirement card shows the retired value and the value that took its place, then a continue
 * button. The game-over modal draws nothing while there is no game-over. While it is shown, it
 * keeps checking whether an ad is ready and passes that state, with a watching flag, into
 * GameOverCard inside a scrim. All of its per-game state resets whenever over.seq changes.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.ads.RewardedOutcome
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlinx.coroutines.delay

/**
 * The ColumnScope receiver means this must be called inside a Column, which stacks the title, the
 * tile row and the button.
 */
@Composable
internal fun ColumnScope.RetirementCardContent(
    colors: DorteniaColors,
    retirement: Retirement,
    onContinue: () -> Unit,
) {
    Text(
        text = stringResource(R.string.celebrate_retired_title),
        color = colors.celebration,
        fontSize = Tokens.dialogTitleSize,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(18.dp))
    // On a narrow width the FlowRow wraps the two tiles and their words onto more lines, keeping
    // each line centred.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TileBlock(retirement.retiredValue, Tokens.miniTileSize)
        ModalWord(stringResource(R.string.celebrate_retired))
        TileBlock(retirement.newValue, Tokens.miniTileSize)
        ModalWord(stringResource(R.string.celebrate_added))
    }
    Spacer(Modifier.height(24.dp))
    AccentButton(stringResource(R.string.celebrate_continue), onContinue)
}

/** Game-over overlay shown in a scrim, offering a rewarded video when an ad is ready. */
@Composable
internal fun GameOverModal(
    gameOver: GameOver?,
    coins: Long,
    best: Long,
    onContinue: () -> Unit,
    onGiveUp: () -> Unit,
    adReady: () -> Boolean,
    onPreloadAd: () -> Unit,
    onVideoOfferShown: () -> Unit,
    onWatchAd: (onDone: (Boolean, RewardedOutcome) -> Unit) -> Unit,
    onAdNotRewarded: (RewardedOutcome) -> Unit,
    onBuyCoins: () -> Unit,
) {
    // Returns before any state is remembered, so nothing is drawn while gameOver is null.
    val over = gameOver ?: return
    var watching by remember(over.seq) { mutableStateOf(false) }
    // Poll ad readiness and keep preloading while the modal is shown.
    val videoReady by
        produceState(initialValue = adReady(), key1 = over.seq) {
            // The loop stops only when its coroutine is cancelled, which happens when the modal
            // leaves composition or over.seq changes. onPreloadAd is called every 700 ms even
            // after an ad is already ready.
            while (true) {
                value = adReady()
                onPreloadAd()
                delay(700)
            }
        }
    var videoOfferShown by remember(over.seq) { mutableStateOf(false) }
    // videoOfferShown is keyed on over.seq, so onVideoOfferShown fires at most once per game-over,
    // even if readiness goes from true to false and back.
    LaunchedEffect(over.seq, videoReady) {
        if (videoReady && !videoOfferShown) {
            videoOfferShown = true
            onVideoOfferShown()
        }
    }
    ModalScrim {
        GameOverCard(
            over,
            coins,
            best,
            onContinue,
            onGiveUp,
            videoReady,
            watching,
            {
                // The watching flag is set before the ad starts. The callback clears it whatever
                // the result, and only a false rewarded value calls onAdNotRewarded.
                watching = true
                onWatchAd { rewarded, outcome ->
                    watching = false
                    if (!rewarded) onAdNotRewarded(outcome)
                }
            },
            onBuyCoins,
        )
    }
}
