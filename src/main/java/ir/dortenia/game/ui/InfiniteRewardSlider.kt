/*
 * Draws a horizontal reward track showing how far a best score has moved from one milestone toward
 * the next. The raw ratio is animated through an Animatable, then squeezed into a fixed span of
 * the track before any pixel positions are computed. Those positions place a gold fill, a small
 * knob at the current progress and a larger marker showing the next milestone's value. Labels for
 * the best score, the start and the next milestone sit around the bar.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.DorteniaType
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Shapes
import ir.dortenia.game.ui.theme.Tokens
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Progress is (best - prevMilestone) / (nextMilestone - prevMilestone), clamped to 0..1; with best
 * 150, prev 100 and next 200 it is 0.5, and best at or above next gives a full bar.
 */
@Composable
internal fun InfiniteRewardSlider(
    best: Long,
    prevMilestone: Long,
    nextMilestone: Long,
) {
    val colors = LocalDorteniaColors.current
    val reduceMotion = LocalReduceMotion.current
    // The denominator is raised to at least 1, so equal milestones cannot divide by zero.
    val realProgress = ((best - prevMilestone).toFloat() /
        (nextMilestone - prevMilestone).coerceAtLeast(1L).toFloat()).coerceIn(0f, 1f)
    // The initial value is used only on first composition: it starts at 0 so the bar fills in, or
    // at the real value when motion is reduced.
    val display = remember { Animatable(if (reduceMotion) realProgress else 0f) }
    // Keyed on both inputs, so a new score or a changed motion setting cancels the running
    // animation and restarts from the current displayed value.
    LaunchedEffect(realProgress, reduceMotion) {
        if (reduceMotion) display.snapTo(realProgress)
        else display.animateTo(
            realProgress,
            animationSpec = tween(durationMillis = 650, easing = FastOutSlowInEasing),
        )
    }
    // Maps the progress into the 17%..82% span of the track
    val progress = 0.17f + display.value * 0.65f
    // Equals the top of the 0.17..0.82 span, so at full progress the knob lands exactly on the
    // milestone marker.
    val markerFraction = 0.82f
    val sizeSmall = 22.dp
    val sizeMedium = 28.dp
    val sizeLarge = 30.dp

    // Forced left-to-right so the pixel x offsets below always measure from the left edge, even
    // under a right-to-left locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = Tokens.dialogMaxWidth)
                .height(76.dp),
        ) {
            val trackStart = 22.dp
            val trackEnd = 22.dp
            val density = LocalDensity.current
            val trackStartPx = with(density) { trackStart.toPx() }
            val trackEndPx = with(density) { trackEnd.toPx() }
            // Width left after both 22dp insets, never negative; at 360px wide and density 1 it is
            // 316px, so progress 0.495 puts the knob at 22 + 316 × 0.495 ≈ 178px.
            val usableWidth = (constraints.maxWidth.toFloat() - trackStartPx - trackEndPx).coerceAtLeast(0f)
            val knobX = trackStartPx + usableWidth * progress
            val markerX = trackStartPx + usableWidth * markerFraction
            // The bar spans 11dp to 33dp from the top, so its vertical centre is at 22dp, which
            // both circles use.
            val barTop = sizeSmall / 2
            val barHeight = sizeSmall
            // With markerFraction fixed at 0.82 this is true, so the start label sits bottom-left
            // and the next label bottom-right.
            val smallOnLeft = markerFraction > 0.5f

            // Blank track colour with a slight alpha dip in the middle.
            val gradient = Brush.horizontalGradient(
                colors = listOf(
                    colors.surfaceRecessed,
                    colors.surfaceRecessed.copy(alpha = 0.92f),
                    colors.surfaceRecessed,
                ),
                tileMode = TileMode.Clamp,
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(y = barTop)
                    .fillMaxWidth()
                    .height(barHeight)
                    .padding(horizontal = 10.dp)
                    .clip(Shapes.card)
                    .background(gradient)
                    .border(1.5.dp, gradientBorderBrush(colors), Shapes.card),
            )
            // Gold fill; fillMaxWidth(progress) applies after the 10dp padding, so it covers that
            // fraction of the padded width.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(y = barTop)
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth(progress)
                    .height(barHeight)
                    .clip(Shapes.card)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Tokens.trophyGoldDark, Tokens.trophyGold),
                        ),
                    ),
            )
            // Placed 8dp below the bar's bottom edge, at the top-right.
            Text(
                text = stringResource(R.string.slot_best_short, best.localizeDigits()),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = barTop + barHeight + 8.dp),
                style = DorteniaType.statPill,
                color = colors.textPrimary,
            )
            // The larger circle is drawn first so the knob, drawn after, stays on top when the two
            // overlap.
            TrackMedallion(
                size = sizeMedium,
                imageSize = sizeLarge,
                showRing = false,
                centerContent = {
                    Text(
                        text = nextMilestone.localizeDigits(),
                        style = DorteniaType.bodyWhite.copy(fontSize = 17.sp, lineHeight = 22.sp),
                        color = colors.onPrimary,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                },
                modifier = Modifier.align(Alignment.TopStart).offset {
                    // Subtracting half the circle size centres it on markerX and on the bar's
                    // middle; round() snaps to whole pixels.
                    Offset(
                        x = markerX - sizeMedium.toPx() / 2f,
                        y = (barTop + barHeight / 2).toPx() - sizeMedium.toPx() / 2f,
                    ).round()
                },
            )
            TrackMedallion(
                size = sizeSmall,
                imageSize = sizeMedium,
                showRing = false,
                modifier = Modifier.align(Alignment.TopStart).offset {
                    // Same centring as the marker, but on knobX with the smaller size.
                    Offset(
                        x = knobX - sizeSmall.toPx() / 2f,
                        y = (barTop + barHeight / 2).toPx() - sizeSmall.toPx() / 2f,
                    ).round()
                },
            )
            // Alignment and padding swap sides with smallOnLeft, keeping this label opposite the
            // next-milestone label.
            Text(
                text = stringResource(R.string.slot_start_short),
                modifier = Modifier
                    .align(if (smallOnLeft) Alignment.BottomStart else Alignment.BottomEnd)
                    .padding(horizontal = if (smallOnLeft) 4.dp else 6.dp),
                style = DorteniaType.statPill,
                color = colors.textPrimary,
                maxLines = 1,
            )
            // Mirrors the start label, with 6dp and 4dp padding exchanged.
            Text(
                text = stringResource(R.string.slot_next_short, nextMilestone.localizeDigits()),
                modifier = Modifier
                    .align(if (smallOnLeft) Alignment.BottomEnd else Alignment.BottomStart)
                    .padding(horizontal = if (smallOnLeft) 6.dp else 4.dp),
                style = DorteniaType.statPill,
                color = colors.textPrimary,
                maxLines = 1,
            )
        }
    }
}

/** The slot's outline: the border tone fading into the edge tone toward the bottom. */
private fun gradientBorderBrush(colors: DorteniaColors): Brush =
    Brush.verticalGradient(listOf(colors.border, colors.surfaceVariantEdge))

/** The value in the game's digits. */
private fun Long.localizeDigits(): String = NumberFormatter.format(this)

/**
 * A round primary medallion of [imageSize] centred on a [size] slot (it may spill past the slot),
 * with an optional ring and [centerContent] drawn on top at its natural width.
 */
@Composable
private fun TrackMedallion(
    size: Dp,
    imageSize: Dp,
    showRing: Boolean,
    modifier: Modifier = Modifier,
    centerContent: @Composable () -> Unit = {},
) {
    val colors = LocalDorteniaColors.current
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .requiredSize(imageSize)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(colors.primary, colors.primaryEdge)))
                .then(if (showRing) Modifier.border(2.dp, colors.onPrimary, CircleShape) else Modifier),
        )
        Box(Modifier.wrapContentSize(unbounded = true), contentAlignment = Alignment.Center) {
            centerContent()
        }
    }
}
