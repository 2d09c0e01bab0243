/*
 * Shows a modal bottom sheet over a full-screen scrim, plus the settings rows, labels, segmented
 * control and switch drawn inside such sheets. DorteniaSheet holds a MutableTransitionState that
 * starts hidden and targets visible, so the sheet animates in on first composition. The scrim tap,
 * the × button and content calling LocalSheetDismiss only set that target to false, and onClose
 * runs after the exit animation settles. When LocalReduceMotion is set, slides become short fades
 * and the switch spring becomes a snap. SettingToggleRow ends in ToggleSwitch and SettingActionRow
 * ends in RowChevron; colors come from LocalDorteniaColors and sizes from Tokens.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * Durations in milliseconds. Enter runs longer than exit, and SHEET_REDUCED_MS is used in both
 * directions when reduced motion replaces the slide with a fade alone.
 */
private const val SHEET_ENTER_MS = 300
private const val SHEET_EXIT_MS = 220
private const val SHEET_REDUCED_MS = 120

/**
 * Dismiss action for the sheet hosting the current content. Provided by [DorteniaSheet]; content
 * can call it to close the sheet through its exit animation.
 */
val LocalSheetDismiss = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * One curve shared by the slide and the fade in both directions, so the two move in step; it is
 * not used under reduced motion.
 */
private val SheetEasing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

/** The bottom sheet: at most 92% of the available height, square bottom corners, safe-area
 *  padding at the bottom. The drag handle is a passive visual cue; the sheet closes via the ×
 *  button or a scrim tap. The content area scrolls. */
@Composable
fun DorteniaSheet(
    title: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalDorteniaColors.current
    // Read on each recomposition, so changing the setting while the sheet is open changes which
    // specs the next enter or exit uses.
    val reduceMotion = LocalReduceMotion.current

    // Animate slide-up / slide-down; dismiss fires only after the close animation completes.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    // Only flips the target, so calling it twice does nothing more, and calling it during the
    // enter animation reverses into the exit instead of cutting the sheet off.
    val handleClose: () -> Unit = { visibleState.targetState = false }
    // Keyed on both values, so the effect reruns when the target drops and again when the
    // transition reaches idle. At start the target is true and nothing fires; after a close it
    // fires once the exit has finished.
    LaunchedEffect(visibleState.targetState, visibleState.isIdle) {
        if (!visibleState.targetState && visibleState.isIdle) onClose()
    }

    // Tapping the scrim closes the sheet.
    val scrimInteraction = remember { MutableInteractionSource() }

    // Sheet slide + fade; under reduced motion a short fade only.
    val sheetEnter = if (reduceMotion) {
        // Under reduced motion the sheet appears in place with a 120 ms fade and no movement.
        fadeIn(tween(SHEET_REDUCED_MS))
    } else {
        // The lambda returns the full sheet height as the start offset. Because the sheet sits on
        // the bottom edge, it begins just below the screen and slides up while fading in over the
        // same 300 ms.
        slideInVertically(tween(SHEET_ENTER_MS, easing = SheetEasing)) { it } +
            fadeIn(tween(SHEET_ENTER_MS, easing = SheetEasing))
    }
    val sheetExit = if (reduceMotion) {
        fadeOut(tween(SHEET_REDUCED_MS))
    } else {
        // Moves the sheet down by its own height, back below the bottom edge, in 220 ms while it
        // fades.
        slideOutVertically(tween(SHEET_EXIT_MS, easing = SheetEasing)) { it } +
            fadeOut(tween(SHEET_EXIT_MS, easing = SheetEasing))
    }

    // BoxWithConstraints supplies maxHeight for the height cap. The scrim background and click
    // come before imePadding, so they cover the whole screen while the keyboard inset only lifts
    // the bottom-aligned sheet. The null indication means a scrim tap shows no ripple.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(p.scrim)
            .clickable(
                interactionSource = scrimInteraction,
                indication = null,
            ) { handleClose() }
            .imePadding(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // 92% max height.
        val maxSheetHeight = maxHeight * 0.92f
        // The scrim lies outside AnimatedVisibility, so it is not faded and stays at full opacity
        // through both animations. For example, with 800dp left above the keyboard, the sheet is
        // capped at 736dp, and the cap shrinks when the keyboard opens.
        AnimatedVisibility(
            visibleState = visibleState,
            enter = sheetEnter,
            exit = sheetExit,
        ) {
            // Remembered inside the animated content, so it is created again each time that
            // content enters composition.
            val cardInteraction = remember { MutableInteractionSource() }
            // Order matters: the clip comes before the background so only the top corners round.
            // The absorbing clickable comes before the insets and padding, so taps on the padded
            // edges also stay off the scrim.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxSheetHeight)
                    // Square BOTTOM corners: the sheet is flush to the bottom edge.
                    .clip(
                        RoundedCornerShape(
                            topStart = Tokens.dialogCornerRadius,
                            topEnd = Tokens.dialogCornerRadius,
                            bottomStart = 0.dp,
                            bottomEnd = 0.dp,
                        ),
                    )
                    .background(p.surfaceElevated)
                    // Absorb taps so they don't fall through to the scrim.
                    .clickable(
                        interactionSource = cardInteraction,
                        indication = null,
                    ) {}
                    // Keep clear of the navigation bar and horizontal cutouts.
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                    )
                    .padding(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 16.dp),
            ) {
                // Drag handle visual cue, centered at top; not a drag target.
                SheetDragHandle()
                Spacer(Modifier.height(Tokens.sheetHandleToTitleGap))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weighted title takes the width the close button leaves, so the button
                    // stays at the end edge regardless of title length.
                    Text(title, Modifier.weight(1f), color = p.textPrimary, fontSize = Tokens.questTitleSize, fontWeight = FontWeight.Bold)
                    // Passes handleClose rather than onClose so the × button plays the exit
                    // animation like a scrim tap.
                    SheetCloseButton(handleClose)
                }
                Spacer(Modifier.height(14.dp))
                // Only the caller's content gets the dismiss action; the header and handle sit
                // outside this provider.
                CompositionLocalProvider(LocalSheetDismiss provides handleClose) {
                    // With fill = false the content takes at most the height left under the cap
                    // but may be shorter, so short content gives a short sheet and only long
                    // content scrolls.
                    Column(
                        modifier = Modifier
                            // Content takes the height left after the header and scrolls.
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                    ) { content() }
                }
            }
        }
    }
}

/** Muted pill at the top center of a bottom sheet. Purely decorative. */
@Composable
internal fun SheetDragHandle() {
    val p = LocalDorteniaColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Tokens.sheetTopPad),
        contentAlignment = Alignment.Center,
    ) {
        // RoundedCornerShape(50) is in percent, so the corners use half the height and the bar
        // becomes a pill; the 0.3 alpha mutes the secondary text color.
        Box(
            modifier = Modifier
                .size(Tokens.sheetHandleWidth, Tokens.sheetHandleHeight)
                .clip(RoundedCornerShape(50))
                .background(p.textSecondary.copy(alpha = 0.3f)),
        )
    }
}

/** 38dp circular surface chip with a 15dp cross icon, bg surfaceVariant, a11y "Close". */
@Composable
internal fun SheetCloseButton(onClose: () -> Unit) {
    val p = LocalDorteniaColors.current
    // Resolved during composition, so it follows the current locale; the label is set on the chip,
    // and the Canvas adds no semantics of its own.
    val closeLabel = stringResource(R.string.sheet_close)
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(p.surfaceVariant)
            .clickable(onClick = onClose)
            .semantics(mergeDescendants = false) {
                contentDescription = closeLabel
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(15.dp)) {
            // On the 15dp canvas s is 15dp and the stroke is 0.16 × 15 = 2.4dp. Each line runs
            // corner to corner, and the round caps reach 1.2dp past each end.
            val s = size.minDimension
            val sw = s * 0.16f
            drawLine(p.textSecondary, Offset(0f, 0f), Offset(s, s), strokeWidth = sw, cap = StrokeCap.Round)
            drawLine(p.textSecondary, Offset(s, 0f), Offset(0f, s), strokeWidth = sw, cap = StrokeCap.Round)
        }
    }
}

/** Settings row: a label with an optional trailing control. A non-null [onClick] makes the
 *  whole row tappable. */
@Composable
fun SettingRow(
    label: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val p = LocalDorteniaColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(p.surfaceVariant)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(label, color = p.textPrimary, fontSize = Tokens.questDescSize, fontWeight = FontWeight.Medium)
        // The weighted spacer pushes the trailing control to the end edge. Any trailing content
        // gets the 10dp spacedBy gap before it.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

/** Bold secondary-colored group label above a settings group. */
@Composable
fun SectionLabel(text: String) {
    val p = LocalDorteniaColors.current
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        color = p.textSecondary,
        fontSize = Tokens.questChipTextSize,
        fontWeight = FontWeight.Bold,
    )
}

/** Segmented control: equal-width segments, the selected one filled with the primary color. */
@Composable
fun SegmentedControl(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    val p = LocalDorteniaColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(p.surfaceRecessed)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment gets weight 1f, so three options each take a third of the width left after
        // the 4dp padding and gaps. If selectedIndex matches no option, no segment is filled.
        // Tapping the already selected segment still calls onSelect.
        options.forEachIndexed { i, label ->
            val selected = i == selectedIndex
            // Remembered by position in the loop, so when options change, each source stays with
            // its slot, not its label.
            val interaction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) p.primary else Color.Transparent)
                    .clickable(interactionSource = interaction, indication = null) { onSelect(i) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) p.onPrimary else p.textSecondary,
                    fontSize = Tokens.questDescSize,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

/** Toggle row: title and subtitle with a trailing switch; tapping anywhere on the row toggles it. */
@Composable
fun SettingToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val p = LocalDorteniaColors.current
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(p.surfaceVariant)
            .clickable(interactionSource = interaction, indication = null) {
                // Sends the negation of the value passed in; the caller owns the state, so the row
                // looks the same until the caller recomposes it with the new value.
                onCheckedChange(!checked)
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = p.textPrimary, fontSize = Tokens.questDescSize, fontWeight = FontWeight.Medium)
            Text(subtitle, color = p.textSecondary, fontSize = Tokens.questChipTextSize)
        }
        Spacer(Modifier.width(12.dp))
        // The switch has its own clickable, which takes taps on the switch itself; both paths call
        // onCheckedChange(!checked), so the result is the same.
        ToggleSwitch(checked, onCheckedChange)
    }
}

/** A navigating settings row: whole row tappable, trailing chevron, optional leading accessory. */
@Composable
fun SettingActionRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    leading: (@Composable () -> Unit)? = null,
) {
    val p = LocalDorteniaColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(p.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null leading emits nothing, and spacedBy only spaces placed children, so no empty 12dp
        // gap appears.
        leading?.invoke()
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = p.textPrimary, fontSize = Tokens.questDescSize, fontWeight = FontWeight.Medium)
            Text(subtitle, color = p.textSecondary, fontSize = Tokens.questChipTextSize)
        }
        RowChevron()
    }
}

/** Painted chevron (`‹`): a rounded stroke, drawn rather than a text glyph. */
@Composable
internal fun RowChevron() {
    val p = LocalDorteniaColors.current
    Canvas(modifier = Modifier.size(14.dp)) {
        val s = size.minDimension
        val path = Path().apply {
            // On the 14dp canvas the points are (8.68, 2.8), (4.48, 7) and (8.68, 11.2) dp. The
            // vertex lies on the left, so the stroke points left, and its width is 1.96dp.
            moveTo(s * 0.62f, s * 0.20f)
            lineTo(s * 0.32f, s * 0.50f)
            lineTo(s * 0.62f, s * 0.80f)
        }
        drawPath(path, p.textSecondary, style = Stroke(width = s * 0.14f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** Toggle switch: circular, primary when on / surfaceRecessed when off, 48×28 track, 22dp thumb. */
@Composable
internal fun ToggleSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val p = LocalDorteniaColors.current
    val reduceMotion = LocalReduceMotion.current
    val trackW = 48.dp
    val trackH = 28.dp
    val thumb = 22.dp
    val inset = 3.dp
    // Checked puts the thumb at 48 − 22 − 3 = 23dp and unchecked at 3dp, leaving 3dp at either
    // end. CenterStart places it vertically at (28 − 22) / 2 = 3dp, so the gap is even on all
    // sides.
    val target = if (checked) (trackW - thumb - inset) else inset
    // Under reduced motion the thumb jumps straight to its target; otherwise a spring with a 0.7
    // damping ratio lets it overshoot slightly before settling.
    val offsetX by animateDpAsState(
        targetValue = target,
        animationSpec = if (reduceMotion) snap()
            else spring(
                dampingRatio = 0.7f,
                stiffness = 1500f,
            ),
        label = "knob",
    )
    val interaction = remember { MutableInteractionSource() }
    // The click is on the track, so tapping anywhere on the switch toggles it, with no ripple.
    Box(
        modifier = Modifier
            .size(trackW, trackH)
            .clip(CircleShape)
            .background(if (checked) p.primary else p.surfaceRecessed)
            .clickable(interactionSource = interaction, indication = null) { onCheckedChange(!checked) },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The lambda offset reads offsetX during placement, so animation frames move the thumb
        // without recomposing. offset and CenterStart both follow layout direction, so in a
        // right-to-left layout the thumb starts on the right and moves left when checked.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.roundToPx(), 0) }
                .size(thumb)
                .clip(CircleShape)
                .background(p.onPrimary),
        )
    }
}
