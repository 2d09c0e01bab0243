/*
 * Shows the coin balance as a pill whose number counts toward its target and whose pill and icon
 * pop on each change. The current coin flight, read from a composition local, decides the target:
 * while it holds, a remembered base caps the target given to rememberCountingCoins. Rises
 * therefore wait for the hold to end, while drops show at once. The counter's bump value then
 * drives graphicsLayer scales on both the row and the icon.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * The coin counter HUD: a small bordered pill with the coin icon and the
 * balance. [rememberCountingCoins] animates every change, and its bump drives
 * a slight pop of the whole HUD and a larger pop and tilt of the icon.
 */
@Composable
fun CoinHud(
    coins: Long,
    modifier: Modifier = Modifier,
    onAddCoins: (() -> Unit)? = null,
) {
    val colors = LocalDorteniaColors.current
    val shopA11yLabel = stringResource(R.string.shop_open)
    // While a coin flight holds, the coins still in the air must not be
    // counted in yet: the counter stays at the last balance shown before the
    // hold and only follows the balance downwards.
    val flight = LocalCoinFlight.current
    val deferUp = flight != null && flight.holding
    // Seeded once with the first balance. It is refreshed only while no hold is active, so during
    // a hold it keeps the balance from just before the hold began.
    val base = remember { mutableLongStateOf(coins) }
    if (!deferUp) {
        // SideEffect writes the base after the composition is applied, not during it.
        SideEffect { base.longValue = coins }
    }
    // Example: the base is 100 and a hold starts. If coins becomes 150, the target is min(150,
    // 100) = 100. If coins then falls to 80, the target is 80. Once the hold ends, the target is
    // 150 and the base catches up.
    val counting = rememberCountingCoins(
        if (deferUp) minOf(coins, base.longValue) else coins,
    )
    Row(
        modifier = modifier
            .graphicsLayer {
                // The bump value is read inside the layer block, so an animating bump changes only
                // the drawing. A bump of 1 scales the whole pill to 1.06.
                val p = 1f + counting.bump.value * 0.06f
                scaleX = p
                scaleY = p
            }
            .clip(RoundedCornerShape(Tokens.buttonCornerRadius))
            .background(colors.surfaceVariant)
            .border(1.dp, colors.border, RoundedCornerShape(Tokens.buttonCornerRadius))
            // Tapping the HUD opens the shop when [onAddCoins] is set.
            .then(
                if (onAddCoins == null) {
                    // A plain Modifier adds no click handling and no content description.
                    Modifier
                } else {
                    Modifier
                        .clickable(onClick = onAddCoins)
                        .semantics {
                            contentDescription = shopA11yLabel
                        }
                },
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                // The icon is where flying coins land.
                .coinFlightTarget()
                .graphicsLayer {
                    // The same bump scales the icon more strongly, to 1.38 at bump 1, and tilts it
                    // by -18 degrees.
                    val p = 1f + counting.bump.value * 0.38f
                    scaleX = p
                    scaleY = p
                    rotationZ = counting.bump.value * -18f
                },
        ) {
            CoinIcon()
        }
        Text(
            text = NumberFormatter.format(counting.value()),
            color = colors.textPrimary,
            fontSize = Tokens.coinCountTextSize,
            fontWeight = FontWeight.Bold,
            // Tabular digits so a counting number doesn't jitter.
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}
