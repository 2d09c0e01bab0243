/*
 * Draws the home screen's reward track and its pulsing primary button. InfiniteRewardSlider reads
 * the level, gets its fractional track position and the next milestone from the track helpers,
 * paints the track on a Canvas, then overlays two labels placed with dp offsets taken from the
 * same fractions. PrimaryButton wraps PrimaryTactileButton and, unless reduced motion is set, adds
 * an endless scale pulse through a graphics layer.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.dortenia.game.config.LocalGameConfig
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlin.ranges.coerceAtMost

/** The shipped rules; their coin thresholds are the milestones marked on the infinite track. */
private val infiniteTrackRules by lazy { LocalGameConfig().gameRules }

/** The first coin milestone strictly above [level]. */
private fun firstInfiniteMilestoneAbove(level: Long): Long =
    infiniteTrackRules.coinThreshold(infiniteTrackRules.coinThresholdsReached(level) + 1)

/**
 * Where [level] sits on the endless track, 0..1: milestone n lies at n / (n + 1), and a level
 * between two milestones moves linearly from one to the next.
 */
private fun infiniteLevelTrackProgress(level: Long): Float {
    val reached = infiniteTrackRules.coinThresholdsReached(level)
    val prev = infiniteTrackRules.coinThreshold(reached)
    val next = infiniteTrackRules.coinThreshold(reached + 1)
    val steps = reached + (level - prev).coerceAtLeast(0L).toFloat() / (next - prev)
    return steps / (steps + 1f)
}

@Composable
private fun InfiniteRewardSlider(
    level: Long,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDorteniaColors.current
    val progress = infiniteLevelTrackProgress(level)
    val nextMilestone = firstInfiniteMilestoneAbove(level)
    // The next milestone's own track position, clamped to 0..1 so the coin cannot leave the box
    // width.
    val nextProgress = infiniteLevelTrackProgress(nextMilestone).coerceIn(0f, 1f)
    val trackHeight = 34.dp
    val trackTop = 34.dp
    val coinSize = 26.dp

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(96.dp),
    ) {
        // Offsets are fractions of the measured width; at progress 0.5 in a 300dp box the knob
        // sits at 150dp.
        val knobX = maxWidth * progress
        val nextX = maxWidth * nextProgress

        // Track with faded ends, the filled part up to the current progress, and the knob on top.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(trackHeight)
                .align(Alignment.TopStart)
                .offset(y = trackTop),
        ) {
            val centerY = size.height / 2f
            // The bar is thinner than the Canvas: 34% of 34dp is about 11.6dp, and half of that is
            // used as corner radius so both ends are fully rounded.
            val trackHeightPx = size.height * 0.34f
            val trackRadiusPx = trackHeightPx / 2f
            val fillWidth = size.width * progress
            val coinCoreCenter = Offset(fillWidth, centerY)
            // The background fades to transparent over the outer 12% on each side and is opaque
            // between 0.12 and 0.88.
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    0f to colors.surfaceRecessed.copy(alpha = 0f),
                    0.12f to colors.surfaceRecessed,
                    0.88f to colors.surfaceRecessed,
                    1f to colors.surfaceRecessed.copy(alpha = 0f),
                ),
                topLeft = Offset(0f, centerY - trackHeightPx / 2f),
                size = Size(size.width, trackHeightPx),
                cornerRadius = CornerRadius(trackRadiusPx, trackRadiusPx),
            )
            // Skips the fill when it would be at most one pixel wide, for example at zero
            // progress; the knob below is still drawn.
            if (fillWidth > 1f) {
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        0f to colors.primary.copy(alpha = 0f),
                        (16f / size.width).coerceAtMost(0.45f) to colors.primary,
                        1f to colors.primary,
                    ),
                    topLeft = Offset(0f, centerY - trackHeightPx / 2f),
                    size = Size(fillWidth, trackHeightPx),
                    cornerRadius = CornerRadius(trackRadiusPx, trackRadiusPx),
                )
            }
            val coinRadiusPx = 9.dp.toPx()
            // Drawn back to front: a halo of 9dp plus 45% of the bar height in the elevated
            // surface colour, then the primary coin, then a core at 40% of the coin radius.
            drawCircle(colors.surfaceElevated, coinRadiusPx + trackHeightPx * 0.45f, coinCoreCenter)
            drawCircle(colors.primary, coinRadiusPx, coinCoreCenter)
            drawCircle(colors.onPrimary.copy(alpha = 0.9f), coinRadiusPx * 0.4f, coinCoreCenter)
        }

        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .width(110.dp)
                .offset(x = knobX - 55.dp, y = 2.dp),
        ) {
            Text(
                text = NumberFormatter.formatTile(level),
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = Tokens.homeMilestoneLabelSize,
            )
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .width(84.dp)
                .offset(x = nextX - 42.dp, y = trackTop + trackHeight / 2f - coinSize / 2f - 2.dp),
        ) {
            CoinIcon(coinSize)
            Spacer(Modifier.height(2.dp))
            Text(
                text = NumberFormatter.formatTile(nextMilestone),
                color = colors.textSecondary,
                fontWeight = FontWeight.Medium,
                fontSize = Tokens.homeMilestoneLabelSize,
            )
        }
    }
}

@Composable
internal fun PrimaryButton(text: String, onClick: () -> Unit) {
    // With reduced motion a bare Modifier is passed and no transition is created.
    val reduceMotion = LocalReduceMotion.current
    PrimaryTactileButton(
        text = text,
        onClick = onClick,
        modifier = if (reduceMotion) {
            Modifier
        } else {
            val transition = rememberInfiniteTransition(label = "bounce")
            // Scale runs from 1 to 1.03 over 1100ms and back, a 2.2s cycle. graphicsLayer scaling
            // affects drawing only, so neighbouring layout does not shift as the button pulses.
            val scale by transition.animateFloat(
                initialValue = 1f,
                targetValue = 1.03f,
                animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse),
                label = "s",
            )
            Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
        },
        verticalPadding = 10.dp,
        horizontalPadding = 16.dp,
        minWidth = 230.dp,
    )
}
