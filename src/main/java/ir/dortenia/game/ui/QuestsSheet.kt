/*
 * Draws a modal quest sheet over a scrim, with one row per quest and a reward toast layered above
 * it. QuestsSheet supplies each ChallengeRow with its quest and the coin amount from rewardFor. It
 * wraps each row's claim callback so that the quest's list index goes back through onClaim. Each
 * row combines a completion checkbox, a description with a clamped progress counter, a
 * ProgressBar, and a RewardSlot that picks one of three fixed-size states. The toast is driven
 * only by the nullable reward: a non-null value shows it, and after a fixed delay it asks the
 * caller through onDismissReward to clear it.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.quest.Difficulty
import ir.dortenia.game.quest.Quest
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlin.math.max

/* Bottom quest sheet listing the quests with their progress and rewards,
 * plus the toast shown after a reward is claimed. */

/** Opacity of a claimed quest row. */
private const val CLAIMED_ALPHA = 0.55f

/** How long a quest-reward popup stays on screen before it slides back off the top. */
private const val QUEST_REWARD_POPUP_MS = 1600L

@Composable
fun QuestsSheet(
    quests: List<Quest>,
    rewardFor: (Difficulty) -> Int,
    reward: QuestReward?,
    onClaim: (Int) -> Unit,
    onDismissReward: () -> Unit,
    onClose: () -> Unit,
) {
    // Starts hidden with a visible target so the enter transition runs on first composition.
    val show = remember { MutableTransitionState(false).apply { targetState = true } }
    val c = LocalDorteniaColors.current
    val reduceMotion = LocalReduceMotion.current

    // The full-screen scrim closes the sheet on any tap that reaches it, with no ripple. The panel
    // consumes its own taps, so only taps outside the panel get here.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.scrim)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Sliding by the panel's own height makes it rise from just below the screen edge. With
        // reduced motion only the entrance is instant; the exit transition still slides and fades.
        AnimatedVisibility(
            visibleState = show,
            enter = if (reduceMotion) EnterTransition.None else
                slideInVertically { it } + fadeIn(initialAlpha = 0f),
            exit = slideOutVertically { it } + fadeOut(targetAlpha = 0f),
        ) {
            Column(
                // Bottom panel above the system gesture bar; only the top corners are rounded.
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Tokens.dialogCornerRadius, Tokens.dialogCornerRadius, 0.dp, 0.dp))
                    .background(c.surfaceElevated)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {} // swallow taps inside the panel
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                    .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 18.dp),
            ) {
                SheetDragHandle()
                Spacer(Modifier.height(Tokens.sheetHandleToTitleGap))
                // Header — title left, countdown clock right
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.quests_title),
                        color = c.textPrimary,
                        fontSize = Tokens.questTitleSize, fontWeight = FontWeight.Bold,
                    )
                    // The weighted spacer takes up all leftover width, which pushes the countdown
                    // pill against the right padding whatever the title's length.
                    Spacer(Modifier.weight(1f))
                    CountdownPill()
                }

                Spacer(Modifier.height(16.dp))

                // The index passed to onClaim is the position in this list, so the caller must
                // read it against the same list order it passed in.
                quests.forEachIndexed { i, q ->
                    val reward = rewardFor(q.difficulty)
                    ChallengeRow(q, reward, onClaim = { onClaim(i) })
                    // Gaps go only between rows, never after the last one, so three quests get two
                    // gaps.
                    if (i < quests.lastIndex) Spacer(Modifier.height(Tokens.questRowGap))
                }

                Spacer(Modifier.height(8.dp))
            }
        }

        // Reward feedback overlaid at the top of the screen.
        QuestRewardPopup(
            reward = reward,
            onDismiss = onDismissReward,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(top = 60.dp),
        )
    }
}

/** One challenge row: checkbox · description + progress bar · reward slot. */
@Composable
fun ChallengeRow(quest: Quest, reward: Int, onClaim: () -> Unit) {
    val c = LocalDorteniaColors.current
    val shape = RoundedCornerShape(Tokens.cardCornerRadius)
    // The alpha sits before the border and background, so a claimed row dims as a whole to 55%.
    // The clip comes before the background and the optional border so both follow the rounded
    // shape. Only claimable rows get the primary outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.challengeRowMinHeight)
            .alpha(if (quest.claimed) CLAIMED_ALPHA else 1f)
            .clip(shape)
            .background(c.surfaceVariant)
            .then(if (quest.claimable) Modifier.border(1.5.dp, c.primary.copy(alpha = 0.6f), shape) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox reflects only whether the quest is complete; claimable and claimed are
        // shown by the border and the reward slot.
        ChallengeCheckbox(complete = quest.complete)

        Spacer(Modifier.width(11.dp))

        // Weighting this column gives it all the width left between the fixed checkbox and the
        // fixed-size reward slot.
        Column(modifier = Modifier.weight(1f)) {
            // The description can be long; keep the progress chip pinned after it and
            // truncate the text rather than letting it wrap beneath the chip.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    quest.description(),
                    modifier = Modifier.weight(1f),
                    color = c.textPrimary,
                    fontSize = Tokens.questDescSize, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(6.dp))
                // Progress is capped at the target, so 12 of 10 reads "10/10". Tabular figures
                // give every digit the same width, so the counter doesn't shift as the numbers
                // change.
                Text(
                    "${NumberFormatter.format(quest.progress.coerceAtMost(quest.target))}/${NumberFormatter.format(quest.target)}",
                    color = c.textSecondary,
                    fontSize = Tokens.questProgressTextSize, fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                )
            }
            Spacer(Modifier.height(7.dp))
            // The raw progress is passed on here because ProgressBar does its own clamping.
            ProgressBar(quest.progress, quest.target)
        }

        Spacer(Modifier.width(12.dp))

        RewardSlot(quest = quest, reward = reward, onClaim = onClaim)
    }
}

/** Placeholder row with the same height and shape as a challenge row. */
@Composable
fun ChallengeRowPlaceholder() {
    val c = LocalDorteniaColors.current
    // The placeholder uses the row's minimum height as a fixed height, so it matches only rows
    // that don't grow taller than that minimum.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(Tokens.challengeRowMinHeight)
            .clip(RoundedCornerShape(Tokens.cardCornerRadius))
            .background(c.surfaceVariant.copy(alpha = 0.6f)),
    )
}

/** Circular checkbox: a filled primary disc with an on-primary check when complete. */
@Composable
private fun ChallengeCheckbox(complete: Boolean) {
    val c = LocalDorteniaColors.current
    // A complete quest gets a filled primary disc. Any other quest gets only a faint outlined ring
    // with a see-through centre.
    Box(
        modifier = Modifier
            .size(Tokens.challengeCheckboxSize)
            .clip(CircleShape)
            .then(
                if (complete) Modifier.background(c.primary)
                else Modifier.border(2.dp, c.textSecondary.copy(alpha = 0.45f), CircleShape)
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (complete) {
            // The glyph canvas is 55% of the checkbox and centred by the Box, which leaves a
            // margin around the check.
            Canvas(modifier = Modifier.size(Tokens.challengeCheckboxSize * 0.55f)) {
                checkGlyph(c.onPrimary)
            }
        }
    }
}

/** Right-hand slot: claimed label | claim button | reward pill. */
@Composable
private fun RewardSlot(quest: Quest, reward: Int, onClaim: () -> Unit) {
    val c = LocalDorteniaColors.current
    Box(
        // Fixed slot so the three states (claimed / claim / reward) all occupy the same footprint.
        modifier = Modifier.size(Tokens.questRewardSlotWidth, Tokens.questRewardSlotHeight),
        contentAlignment = Alignment.Center,
    ) {
        // Branches are tested in order, so a quest that is both claimed and claimable shows the
        // claimed label.
        when {
            quest.claimed -> Text(
                stringResource(R.string.quest_claimed),
                color = c.textSecondary,
                fontSize = Tokens.questChipTextSize, fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            quest.claimable -> {
                // Gentle pulse on the claim button unless motion is reduced.
                val reduceMotion = LocalReduceMotion.current
                // The pulse goes from 1 to 1.06 over 700 ms and reverses, a 1.4 s full cycle.
                // Under reduced motion no transition is created and the scale stays null.
                val scale = if (reduceMotion) null else
                    rememberInfiniteTransition(label = "claim").animateFloat(
                        initialValue = 1f, targetValue = 1.06f,
                        animationSpec = infiniteRepeatable(
                            tween(700), repeatMode = RepeatMode.Reverse),
                        label = "claimPulse",
                    )
                val claimLabel = stringResource(
                    R.string.quest_claim_amount,
                    NumberFormatter.format(reward.toLong()),
                )
                PrimaryTactileButton(
                    text = claimLabel,
                    onClick = onClaim,
                    modifier = Modifier.graphicsLayer {
                        // The animated value is read inside the graphicsLayer block, so each frame
                        // updates only the layer's scale rather than recomposing the button. A
                        // null scale falls back to 1, which means no scaling.
                        val s = scale?.value ?: 1f
                        scaleX = s; scaleY = s
                    },
                    horizontalPadding = 10.dp, verticalPadding = 7.dp,
                    textSize = Tokens.questChipTextSize,
                ) {
                    CoinIcon()
                }
            }
            else -> Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(c.surfaceRecessed)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The pill is the default state, used when the quest is neither claimed nor
                // claimable. It shows the reward amount that is still to be earned.
                CoinIcon(size = 14.dp)
                Text(
                    text = NumberFormatter.format(reward.toLong()),
                    color = c.textSecondary,
                    fontSize = Tokens.questChipTextSize, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Slim progress capsule with a rounded primary fill. */
@Composable
private fun ProgressBar(progress: Long, target: Long) {
    val c = LocalDorteniaColors.current
    // The fill fraction is progress over target, clamped to 0..1. For example, 3 of 4 gives 0.75
    // and 5 of 4 gives 1. A target of zero or less gives 0 instead of dividing.
    val fraction = if (target > 0) (progress.toFloat() / target).coerceIn(0f, 1f) else 0f
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(50))
            .background(c.surfaceRecessed)
            .drawBehind {
                // With zero progress no fill is drawn, so only the recessed track shows.
                if (fraction <= 0f) return@drawBehind
                val minFill = size.height // keep it capsule-shaped even when tiny
                // For example, a 6 dp tall track 200 dp wide at 1% would fill 2 dp. Raising that
                // to 6 dp draws a full circle instead of a sliver. Past the point where the
                // proportional width exceeds the height, the fill is exact.
                val w = max(size.width * fraction, minFill)
                drawRoundRect(
                    color = c.primary,
                    topLeft = Offset.Zero,
                    size = Size(w, size.height),
                    cornerRadius = CornerRadius(size.height / 2f),
                )
            },
    )
}

/** A check mark drawn into the current [DrawScope]. */
fun DrawScope.checkGlyph(color: Color) {
    // All coordinates are fractions of the smaller side, so the check scales with its canvas. On a
    // non-square canvas it sits in the top-left square.
    val m = size.minDimension
    // The stroke is 16% of the side. Round caps and the shared point at (0.42, 0.74) join the
    // short down stroke and the long up stroke without a visible seam.
    val s = m * 0.16f
    drawLine(color, start = Offset(m * 0.2f, m * 0.52f), end = Offset(m * 0.42f, m * 0.74f),
        strokeWidth = s, cap = StrokeCap.Round)
    drawLine(color, start = Offset(m * 0.42f, m * 0.74f), end = Offset(m * 0.8f, m * 0.28f),
        strokeWidth = s, cap = StrokeCap.Round)
}

/** Clock chip counting down to midnight. */
@Composable
fun CountdownPill() {
    val c = LocalDorteniaColors.current
    // The three countdown values are passed unchanged to CountdownDigits, which renders them with
    // the secondary text colour.
    val (h, m, s) = rememberCountdownToMidnight()
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(c.surfaceVariant)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Canvas(modifier = Modifier.size(13.dp)) { clockGlyph(c.textSecondary) }
        CountdownDigits(h, m, s, color = c.textSecondary, fontSize = Tokens.questCountdownSize,
            weight = FontWeight.Medium)
    }
}

/** Toast announcing a claimed reward; it dismisses itself after [QUEST_REWARD_POPUP_MS]. */
@Composable
fun QuestRewardPopup(
    reward: QuestReward?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalDorteniaColors.current
    val reduceMotion = LocalReduceMotion.current
    // Hold the most recent amount so the toast keeps showing it while it slides out.
    var displayed by remember { mutableStateOf(0) }
    // The effect is keyed on the reward, so a new non-null reward cancels any pending delay and
    // restarts the 1600 ms timer. The toast hides only after the caller clears the reward in
    // response to onDismiss. A change to null does nothing here and leaves the last amount
    // displayed.
    LaunchedEffect(reward) {
        if (reward != null) {
            displayed = reward.amount
            delay(QUEST_REWARD_POPUP_MS)
            onDismiss()
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Offsetting by minus the toast's height makes it enter from above and leave upward.
        // During the exit, reward is already null, so the text reads the held amount.
        AnimatedVisibility(
            visible = reward != null,
            enter = if (reduceMotion) EnterTransition.None else
                slideInVertically { -it } + fadeIn(initialAlpha = 0f),
            exit = slideOutVertically { -it } + fadeOut(targetAlpha = 0f),
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(Tokens.buttonCornerRadius))
                    .background(c.surfaceElevated)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CoinIcon()
                // The amount comes from the held displayed value, which starts at 0 and changes
                // only when a non-null reward arrives.
                Text(
                    stringResource(R.string.coin_reward, NumberFormatter.format(displayed.toLong())),
                    color = c.textPrimary, fontSize = Tokens.rewardTextSize, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
