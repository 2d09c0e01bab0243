package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The game-screen coach steps, in order: connecting on the board, then the power bar. The
 * "Step N of M" total is derived from this list's size, never hardcoded.
 */
private val COACH_STEPS: List<CoachStep> = listOf(
    CoachStep(rect = { it.board }, textRes = R.string.onboarding_connect),
    CoachStep(rect = { it.powerBar }, textRes = R.string.onboarding_powerups),
)

/** Records this element's live bounds in the root into [set], so the spotlight tracks the real layout. */
fun Modifier.captureOnboardingTarget(set: (Rect) -> Unit): Modifier =
    onGloballyPositioned { set(it.boundsInRoot()) }

/**
 * Guided first-run onboarding, drawn over the whole game screen. Draws a full-size scrim with a
 * rounded cutout around the current step's element, a ring stroke around the cutout, and an RTL
 * coach bubble beside it, on whichever side of the hole has more room.
 *
 * Tapping anywhere advances; completing the final step, or tapping "Skip" on any step, calls
 * [onDone] (this composable never persists anything itself).
 */
@Composable
fun OnboardingOverlay(
    targets: OnboardingTargets,
    onStepShown: (Int) -> Unit = {},
    onDone: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDorteniaColors.current
    val reduceMotion = LocalReduceMotion.current
    val density = LocalDensity.current

    // Remembered only for the composition, so leaving the composition restarts the steps from 0.
    var stepIndex by remember { mutableStateOf(0) }
    val step = COACH_STEPS[stepIndex]
    val targetRect = step.rect(targets)

    // Hole padding + corner, precomputed in px (these are theme tokens, not per-frame work).
    val holePadPx = with(density) { Tokens.onboardingHoleGrow.toPx() }
    val cornerPx = with(density) { Tokens.cardCornerRadius.toPx() }

    // Report each revealed step (1-based), keyed on the step index so recompositions of the same
    // step don't re-fire.
    LaunchedEffect(stepIndex) { onStepShown(stepIndex + 1) }

    // The bubble fades in on each step; under reduce motion it appears at once.
    val bubbleAlpha = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // Keyed on reduceMotion too, so toggling the setting mid-step re-runs the effect and snaps to
    // fully visible.
    LaunchedEffect(stepIndex, reduceMotion) {
        if (reduceMotion) {
            bubbleAlpha.snapTo(1f)
        } else {
            // Snapping to 0 first restarts the fade on every step. Without it, the bubble would
            // stay at alpha 1 after the first step.
            bubbleAlpha.snapTo(0f)
            bubbleAlpha.animateTo(1f, tween(180, easing = FastOutSlowInEasing))
        }
    }

    // Reaching the end reports onDone(false), while Skip reports onDone(true), so the caller can
    // tell completion from skipping.
    fun advance() {
        if (stepIndex < COACH_STEPS.lastIndex) {
            stepIndex += 1
        } else {
            onDone(false)
        }
    }

    // The geometry is laid out LTR so the hole and bubble math share one consistent pixel space;
    // the bubble itself gets its own RTL scope below.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Ltr,
    ) {
    // The tap handler is keyed on Unit and is never restarted. advance reads stepIndex from state
    // at tap time, so the handler still acts on the current step.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { advance() } },
    ) {
        // constraints are in pixels, the same root pixel space as boundsInRoot and the inset
        // values.
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()

        // Keep-out regions (root px): the safe-drawing insets plus a safe margin bound the bubble,
        // and the hole is additionally kept a game margin away from the top and bottom insets.
        val sysLeftPx = WindowInsets.safeDrawing.getLeft(density, LayoutDirection.Ltr).toFloat()
        // Top and bottom insets do not depend on layout direction, so no direction is passed.
        val sysTopPx = WindowInsets.safeDrawing.getTop(density).toFloat()
        val sysRightPx = WindowInsets.safeDrawing.getRight(density, LayoutDirection.Ltr).toFloat()
        val sysBottomPx = WindowInsets.safeDrawing.getBottom(density).toFloat()
        val marginPx = with(density) { Tokens.onboardingSafeMargin.toPx() }
        val allowedLeft = sysLeftPx + marginPx
        val allowedTop = sysTopPx + marginPx
        val allowedRight = screenW - sysRightPx - marginPx
        // This is the bottom edge of the content, above the bottom inset. The hole is limited by
        // this edge minus the game margin, while the bubble uses allowedBottom.
        val contentBottom = screenH - sysBottomPx
        val allowedBottom = contentBottom - marginPx
        val gameMarginPx = with(density) { Tokens.gameSideMargin.toPx() }

        // The spotlight hole, clipped to the content region. A Zero target rect means "no hole".
        val hole = if (targetRect == Rect.Zero) Rect.Zero else {
            // inflate grows every side by holePadPx. A 100×40 target with 8px padding becomes a
            // 116×56 hole. The hole is then clipped, with its top and bottom limited by the game
            // margin instead of the safe margin.
            val grown = targetRect.inflate(holePadPx)
            Rect(
                left = max(grown.left, allowedLeft),
                top = max(grown.top, sysTopPx + gameMarginPx),
                right = min(grown.right, allowedRight),
                bottom = min(grown.bottom, contentBottom - gameMarginPx),
            )
        }

        // Full-size canvas: the scrim with a cutout (when there is a spotlight) and the ring stroke
        // around it.
        Canvas(Modifier.fillMaxSize()) {
            // A Zero hole means there is nothing to spotlight, so the whole screen is dimmed and
            // no ring is drawn.
            if (hole == Rect.Zero) {
                drawRect(color = colors.spotlightScrim)
            } else {
                val scrim = Path().apply { addRect(Rect(0f, 0f, size.width, size.height)) }
                val cutout = Path().apply {
                    addRoundRect(RoundRect(hole.left, hole.top, hole.right, hole.bottom,
                        CornerRadius(cornerPx, cornerPx)))
                }
                val withHole = Path()
                // op writes the result into the receiver, so a fresh Path is used. Difference
                // leaves the full-screen scrim with the rounded hole removed, so the target shows
                // through undimmed.
                withHole.op(scrim, cutout, PathOperation.Difference)
                drawPath(withHole, colors.spotlightScrim)
                // The ring strokes the same rect that was just punched out.
                drawRoundRect(
                    color = colors.primary,
                    topLeft = hole.topLeft,
                    size = hole.size,
                    cornerRadius = CornerRadius(cornerPx, cornerPx),
                    style = Stroke(width = with(density) { Tokens.onboardingRingStroke.toPx() }),
                )
            }
        }

        // The coach bubble hugs the hole, on whichever side has more room within the allowed region.
        if (hole != Rect.Zero) {
            // Measured bubble size (px) from the previous layout; zero until the first layout, while
            // the bubble stays hidden.
            val bubbleSize = remember(stepIndex) { mutableStateOf(IntSize.Zero) }
            // This gap separates the bubble from the hole edge on whichever side the bubble sits.
            val holeGapPx = with(density) { Tokens.onboardingHoleGap.toPx() }
            // Cap the bubble's measured width to what fits between the side insets and paddings, so
            // the text reflows instead of overflowing.
            val sidePadPx = with(density) { Tokens.screenPadding.toPx() }
            val maxBubbleWidthPx = with(density) { Tokens.onboardingBubbleMaxWidth.toPx() }
            // The cap is the screen width minus the side insets and twice the screen padding,
            // limited by the token. For example, 1080 − 0 − 0 − 2·48 = 984px, then coerced down to
            // onboardingBubbleMaxWidth.
            val bubbleMaxWidthPx = (screenW - sysLeftPx - sysRightPx - sidePadPx * 2f)
                .coerceAtMost(maxBubbleWidthPx)
            // widthIn takes Dp, so the pixel cap is converted back.
            val bubbleMaxWidthDp = with(density) { bubbleMaxWidthPx.toDp() }

            val spaceBelow = allowedBottom - hole.bottom
            val spaceAbove = hole.top - allowedTop
            // When the two sides have equal room, the bubble goes below the hole.
            val placeBelow = spaceBelow >= spaceAbove

            // Until the first measurement the width is 0, so the capped maximum stands in to keep
            // the centering estimate close. The height stays 0 meanwhile, but the bubble is
            // invisible for that frame.
            val bubbleW = if (bubbleSize.value.width > 0) bubbleSize.value.width.toFloat()
                          else bubbleMaxWidthPx
            val bubbleH = bubbleSize.value.height.toFloat()

            // X: horizontally centered on the spotlight, clamped inside the allowed left/right.
            val rawX = hole.center.x - bubbleW / 2f
            // The upper bound is lifted to allowedLeft so the range is never empty. For example,
            // with allowedLeft 40, allowedRight 300 and bubbleW 320, the bound would be -20 and
            // coerceIn would throw; instead bx becomes 40 and the bubble overflows on the right.
            val bx = rawX.coerceIn(allowedLeft, (allowedRight - bubbleW).coerceAtLeast(allowedLeft))
            val contentHeightPx = allowedBottom - allowedTop
            // Y: beside the hole on the roomier side, clamped to the allowed region; a bubble taller
            // than the region is pinned to its bottom.
            val rawY = if (placeBelow) hole.bottom + holeGapPx else hole.top - holeGapPx - bubbleH
            // Both branches keep the bubble's bottom at or above allowedBottom. coerceIn throws
            // when its upper bound is below its lower one, which happens exactly when bubbleH >
            // contentHeightPx, so that case is resolved before coerceIn is reached.
            val by = if (bubbleH > contentHeightPx) allowedBottom - bubbleH
                     else rawY.coerceIn(allowedTop, allowedBottom - bubbleH)

            Box(
                modifier = Modifier
                    .absoluteOffset { IntOffset(bx.roundToInt(), by.roundToInt()) }
                    .widthIn(max = bubbleMaxWidthDp)
                    .onGloballyPositioned { bubbleSize.value = it.size }
                    .graphicsLayer { alpha = if (bubbleSize.value == IntSize.Zero) 0f else bubbleAlpha.value }
                    // The root detectTapGestures advances on ANY tap, so without this empty consuming
                    // tap on the bubble's own box, tapping inside the bubble would also advance. A
                    // no-op gesture here claims the tap so only the tapped button fires.
                    .pointerInput(Unit) { detectTapGestures { } },
            ) {
                // The coach strings flow right-to-left, so the whole bubble subtree gets an RTL scope.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Rtl,
                ) {
                    // The arrow direction comes from the final clamped Y, not from placeBelow.
                    // Clamping can move a "below" bubble up over the hole, and then the arrow must
                    // point down.
                    CoachBubble(
                        text = stringResource(step.textRes),
                        stepLabel = stringResource(
                            R.string.onboarding_step,
                            NumberFormatter.format((stepIndex + 1).toLong()),
                            NumberFormatter.format(COACH_STEPS.size.toLong()),
                        ),
                        isLast = stepIndex == COACH_STEPS.lastIndex,
                        arrowUp = by >= hole.bottom,
                        onNext = ::advance,
                        onSkip = { onDone(true) },
                    )
                }
            }
        }
    }
    }
}

@Composable
private fun CoachBubble(
    text: String,
    stepLabel: String,
    isLast: Boolean,
    arrowUp: Boolean,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    val shape = RoundedCornerShape(Tokens.cardCornerRadius)
    // The arrow and card are centred on each other, and the arrow is horizontally centred in the
    // bubble.
    Column(modifier = Modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // When the bubble sits below the hole, the arrow goes above the card and points up at the
        // hole.
        if (arrowUp) Arrow(pointsUp = true)
        Column(
            modifier = Modifier
                .clip(shape)
                .background(colors.surfaceElevated)
                .border(1.dp, colors.border, shape)
                .padding(horizontal = 18.dp, vertical = 16.dp),
        ) {
            Text(stepLabel, color = colors.textSecondary, fontSize = Tokens.questChipTextSize,
                fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text(text, color = colors.textPrimary, fontSize = Tokens.dialogBodySize, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // clickable consumes the tap, so Skip does not also trigger the root advance. The
                // ripple is disabled by passing indication = null.
                Text(
                    text = stringResource(R.string.onboarding_skip),
                    color = colors.textSecondary,
                    fontSize = Tokens.topActionTextSize,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onSkip,
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
                // The label switches to "done" on the last step. onNext then ends the flow through
                // advance.
                PrimaryTactileButton(
                    text = stringResource(if (isLast) R.string.onboarding_done else R.string.onboarding_next),
                    onClick = onNext,
                    horizontalPadding = 20.dp,
                    verticalPadding = 8.dp,
                    textSize = Tokens.topActionTextSize,
                )
            }
        }
        // When the bubble sits above the hole, the arrow goes under the card and points down at
        // it.
        if (!arrowUp) Arrow(pointsUp = false)
    }
}

@Composable
private fun Arrow(pointsUp: Boolean) {
    val colors = LocalDorteniaColors.current
    Canvas(Modifier.size(width = 18.dp, height = 9.dp)) {
        val w = size.width
        val h = size.height
        val tri = Path().apply {
            if (pointsUp) {
                // For the up arrow the apex is at the top center and the base along the bottom
                // edge, so the base meets the card.
                moveTo(w / 2f, 0f); lineTo(0f, h); lineTo(w, h)
            } else {
                moveTo(0f, 0f); lineTo(w, 0f); lineTo(w / 2f, h)
            }
            close()
        }
        // Filled with the card's own background colour, so the triangle reads as a tail of the
        // bubble. It has no border.
        drawPath(tri, colors.surfaceElevated)
    }
}
