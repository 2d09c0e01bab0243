/*
 * Shows a rewarded-video coin offer, as either a full card or a compact pill, and runs the
 * watch-and-claim flow when it is tapped. WatchAdForCoins polls an AdCoinRewards source in a
 * produceState loop. It hides itself when there is no source, or no offer and no watch in
 * progress, and builds one onWatch callback that both variants share. A single busy flag blocks
 * repeat taps, restarts the polling after a watch, and drives the dimmed pill or the loading
 * label. A granted reward calls onGranted, records analytics, and then either launches a coin
 * flight from the tracked button centre or shows a toast; every other result maps to its own
 * toast.
 */
package ir.dortenia.game.ui

import android.content.Context
import android.content.res.Resources
import android.widget.Toast

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ir.dortenia.game.R
import ir.dortenia.game.ads.AdCoinResult
import ir.dortenia.game.ads.AdCoinRewards
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.GameAnalytics
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Offer poll interval while no ad is warm, and once one is ready to show.
private const val RACE_POLL_MS = 400L
private const val WARM_POLL_MS = 3_000L

/**
 * Length of one nudge cycle in milliseconds; the keyframes below use only the first 600 ms,
 * leaving 3600 ms at rest.
 */
private const val PILL_NUDGE_PERIOD_MS = 4200

/**
 * The rewarded-video coin offer.
 *
 * Hides itself while there is no rewards source or no offer to show.
 *
 * [compact] renders a small pill instead of the full card — same offer, same
 * `enabled` gate, same grant call and toasts.
 */
@Composable
fun WatchAdForCoins(
    rewards: AdCoinRewards?,
    onGranted: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    placement: String = "shop_coins",
    analytics: GameAnalytics? = null,
    compact: Boolean = false,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // True from the tap until watchAndClaim returns; remembered so it survives recomposition.
    var busy by remember { mutableStateOf(false) }
    // When a coin flight is available, a granted reward flies from this button
    // instead of showing the +N toast.
    val coinFlight = LocalCoinFlight.current
    // Written by trackCentreInRoot and read only at grant time, so the flight starts from the
    // button's latest position.
    val burstRef = remember { OriginRef() }
    // Polls the offer, faster while no ad is warm. Re-keyed on `busy` so the
    // offer is read again after a watch.
    val offer by produceState<Pair<Int, Int>?>(null, rewards, busy) {
        // With no source the producer ends at once and offer stays null, which the early return
        // below covers.
        val r = rewards ?: return@produceState
        while (true) {
            // For example, 50 coins per view with 3 left today yields 50 to 3; an unavailable
            // source yields null.
            value = if (r.available) r.coinsPerView to r.remainingToday else null
            // Preload is requested on every tick, whether or not an offer is currently available.
            r.preload()
            // The loop runs until the producer is cancelled by leaving composition or by a change
            // of rewards or busy.
            delay(if (r.warm) WARM_POLL_MS else RACE_POLL_MS)
        }
    }
    // Stays visible while a watch is in progress even if the offer went away.
    if (rewards == null || (offer == null && !busy)) return

    // Offer impression, logged once when the surface is shown.
    LaunchedEffect(Unit) { analytics?.recordAdOfferShown("rewarded", placement) }

    // Ignores taps while busy or disabled. Because busy is set before the coroutine starts, a
    // second tap in the same frame sees busy and launches nothing.
    val onWatch: () -> Unit = click@{
        if (!busy && enabled) {
            // Changing busy also re-keys produceState, which restarts the poll loop from its first
            // read.
            busy = true
            scope.launch {
                try {
                    // Suspends until the watch resolves; every result branch ends in user
                    // feedback.
                    when (rewards.watchAndClaim(placement)) {
                        AdCoinResult.Granted -> {
                            onGranted()
                            // The earned amount comes from rewards.lastCoins after the grant, not
                            // from the polled offer.
                            analytics?.recordCoinsEarned(
                                "rewarded_video",
                                rewards.lastCoins,
                            )
                            val text = resources.getString(
                                R.string.shop_ad_granted_toast,
                                NumberFormatter.format(rewards.lastCoins.toLong()),
                            )
                            // A non-null flight replaces the toast and carries the same formatted
                            // text.
                            if (coinFlight != null) {
                                coinFlight.launch(
                                    rewards.lastCoins,
                                    burstRef.value,
                                    text,
                                )
                            } else {
                                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                            }
                        }
                        AdCoinResult.CapReached ->
                            Toast.makeText(
                                context,
                                resources.getString(R.string.shop_ad_cap_toast),
                                Toast.LENGTH_SHORT,
                            ).show()
                        AdCoinResult.Dismissed ->
                            Toast.makeText(
                                context,
                                resources.getString(R.string.shop_ad_not_finished_toast),
                                Toast.LENGTH_SHORT,
                            ).show()
                        AdCoinResult.NoAd ->
                            Toast.makeText(
                                context,
                                resources.getString(R.string.shop_ad_none_toast),
                                Toast.LENGTH_SHORT,
                            ).show()
                        AdCoinResult.Pending ->
                            Toast.makeText(
                                context,
                                resources.getString(R.string.shop_ad_pending_toast),
                                Toast.LENGTH_SHORT,
                            ).show()
                        AdCoinResult.Disabled ->
                            Toast.makeText(
                                context,
                                resources.getString(R.string.shop_ad_disabled_toast),
                                Toast.LENGTH_SHORT,
                            ).show()
                    }
                } finally {
                    // Runs on normal return and when watchAndClaim throws, so busy is cleared on
                    // every exit.
                    busy = false
                }
            }
        }
    }

    // While offer is null, such as during a watch after the offer went away, the source's current
    // coinsPerView is shown.
    val coins = offer?.first ?: rewards.coinsPerView
    // The coin flight starts from this button's centre.
    val anchored = modifier.trackCentreInRoot(burstRef)
    if (compact) {
        WatchAdPill(coins, busy, anchored, onWatch)
    } else {
        // A null second value makes the card omit its remaining-today line.
        WatchAdCard(coins, offer?.second, busy, anchored, onWatch)
    }
}

/**
 * Compact pill variant of the offer: a play glyph and the coin amount, with a
 * periodic scale nudge while idle.
 */
@Composable
private fun WatchAdPill(
    coins: Int,
    busy: Boolean,
    modifier: Modifier,
    onWatch: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    val action = stringResource(R.string.ad_pill_desc, NumberFormatter.format(coins.toLong()))
    // Periodic scale nudge, off under reduced motion or while busy.
    val reduceMotion = LocalReduceMotion.current
    // Null means no animation; the infinite transition is only created on the idle, full-motion
    // path.
    val nudge =
        if (reduceMotion || busy) {
            null
        } else {
            rememberInfiniteTransition(label = "adPill")
                .animateFloat(
                initialValue = 1f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        // Two quick pulses, then rest until the period ends.
                        durationMillis = PILL_NUDGE_PERIOD_MS
                        // Timeline: peak 1.08 at 140 ms, back to 1 at 300, 1.05 at 440, 1 at 600,
                        // then held at 1 until 4200 ms before restarting.
                        1f at 0
                        1.08f at 140 using Tokens.gameplayEasing
                        1f at 300
                        1.05f at 440 using Tokens.gameplayEasing
                        1f at 600
                        1f at PILL_NUDGE_PERIOD_MS
                    },
                    repeatMode = RepeatMode.Restart,
                ),
                label = "adPillNudge",
            )
        }
    Row(
        modifier = modifier
            // Dimmed while a watch is in progress.
            .graphicsLayer {
                // The state is read inside the layer block, so scale changes update the layer
                // without recomposing the Row.
                val scale = nudge?.value ?: 1f
                scaleX = scale
                scaleY = scale
                // Drawn at 60% opacity while busy.
                alpha = if (busy) 0.6f else 1f
            }
            .clip(RoundedCornerShape(50))
            .background(colors.celebration)
            .clickable(onClick = onWatch, enabled = !busy)
            .semantics {
                // Screen readers get the formatted coin amount through ad_pill_desc rather than
                // the bare text.
                contentDescription = action
            }
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Play triangle.
        Canvas(Modifier.size(11.dp)) {
            val w = size.width
            val h = size.height
            val path = Path()
            // The triangle's points are (0.18w, 0.08h), (0.92w, 0.5h) and (0.18w, 0.92h), so it
            // points right with a small inset on each side.
            val left = 0.18f * w
            path.moveTo(left, 0.08f * h)
            path.lineTo(w * 0.92f, 0.5f * h)
            path.lineTo(left, h * 0.92f)
            path.close()
            drawPath(path, colors.onPrimary)
        }
        Text(
            "+" + NumberFormatter.format(coins.toLong()),
            color = colors.onPrimary,
            fontSize = Tokens.topActionTextSize,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Full-width card variant: a title chip, a coin icon with the per-view amount and the optional
 * remaining count, and a button that triggers onWatch.
 */
@Composable
private fun WatchAdCard(
    coins: Int,
    // Watches left today; null when no current offer is known.
    remainingToday: Int?,
    busy: Boolean,
    modifier: Modifier,
    onWatch: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surfaceVariant)
            .border(2.dp, colors.celebration, shape)
            .padding(16.dp),
    ) {
        // Title chip at its natural width.
        Box(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(colors.celebration)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The chip wraps only this text, so its width follows the localized title.
            Text(
                stringResource(R.string.shop_ad_title),
                color = colors.onPrimary,
                fontSize = Tokens.questChipTextSize,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            CoinIcon(44.dp)
            // Takes the width left over, so the button keeps its natural size at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(
                        R.string.shop_ad_subtitle,
                        NumberFormatter.format(coins.toLong()),
                    ),
                    color = colors.textPrimary,
                    fontSize = Tokens.questDescSize,
                    fontWeight = FontWeight.Bold,
                )
                // Shown only while a current offer is known; during a watch that outlives its
                // offer, this line disappears.
                if (remainingToday != null) {
                    Text(
                        stringResource(
                            R.string.shop_ad_remaining,
                            NumberFormatter.format(remainingToday.toLong()),
                        ),
                        color = colors.textSecondary,
                        fontSize = Tokens.questDescSize,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The label switches to the loading string while busy; repeat taps are still dropped
            // by onWatch itself.
            NeutralTactileButton(
                text = stringResource(if (busy) R.string.shop_ad_loading else R.string.shop_ad_cta),
                onClick = onWatch,
                horizontalPadding = 18.dp,
                verticalPadding = 10.dp,
                textSize = Tokens.topActionTextSize,
            )
        }
    }
}
