/*
 * Provides pieces of the home screen: a formatter for day numbers, a tappable card that opens the
 * shapes mode, and a design-time preview of HomeScreen. The card reads its colors from
 * LocalDorteniaColors and its sizes from Tokens, so it follows whichever DorteniaTheme wraps it. It
 * takes progress counts and a new flag from its caller and sends taps back through onClick. The
 * preview wraps HomeScreen in a theme and background and fills it with fixed sample data and no-op
 * callbacks.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.engine.Shapes
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.quest.DailyQuests
import ir.dortenia.game.quest.Difficulty
import ir.dortenia.game.quest.Quest
import ir.dortenia.game.quest.QuestType
import ir.dortenia.game.ui.theme.DorteniaTheme
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.TileSet
import ir.dortenia.game.ui.theme.Tokens

// Maps a single-digit day number to its Persian digit; any other value is returned as is.
internal fun formatDayNumber(n: Long): String {
    // Matching works on the decimal text, so only values from 0 to 9 are converted: 7 gives "۷",
    // while 12 gives "12" and -3 gives "-3" in Latin digits.
    val s = n.toString()
    return when (s) {
        "1" -> "۱"
        "2" -> "۲"
        "3" -> "۳"
        "4" -> "۴"
        "5" -> "۵"
        "6" -> "۶"
        "7" -> "۷"
        "8" -> "۸"
        "9" -> "۹"
        "0" -> "۰"
        else -> s
    }
}

/**
 * Lays out a full-width row that is capped at Tokens.dialogMaxWidth. It holds a medallion, a text
 * column and a chevron. Tapping anywhere on it calls onClick, and unlocked and total appear as
 * formatted numbers in the meta line.
 */
@Composable
internal fun ShapesModeCard(
    onClick: () -> Unit,
    isNew: Boolean,
    unlocked: Int,
    total: Int,
) {
    val c = LocalDorteniaColors.current
    val shape = RoundedCornerShape(Tokens.modeCardCornerRadius)
    // Modifier order matters here: clip comes before background so the fill keeps the rounded
    // corners, and clickable comes before padding so the padded edges also respond to taps.
    Row(
        modifier = Modifier
            .widthIn(max = Tokens.dialogMaxWidth)
            .fillMaxWidth()
            .clip(shape)
            .background(c.surfaceVariant)
            .border(1.5.dp, c.accent.copy(alpha = 0.55f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Medallion that frames a mini preview of the mode's signature shape (the heart), drawn with
        // the same miniature the shapes collection uses.
        Box(
            modifier = Modifier
                .size(Tokens.modeMarkSize)
                .clip(RoundedCornerShape(16.dp))
                .background(c.accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // This always passes locked = true, so the medallion looks the same whatever the
            // caller's unlocked count is.
            ShapeMiniature(
                shape = Shapes.HEART,
                locked = true,
                modifier = Modifier.size(width = 40.dp, height = 44.dp),
            )
        }
        // weight(1f) gives the text column the width left over after the medallion and chevron, so
        // long text is cut short and the chevron stays on screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title with the optional new badge beside it, centered vertically.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With maxLines = 1 and no overflow setting, a long title is clipped without an
                // ellipsis, unlike the subtitle below.
                Text(
                    text = stringResource(R.string.shapes_home_entry),
                    color = c.textPrimary,
                    fontSize = Tokens.homeSectionTitleSize,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                if (isNew) {
                    // RoundedCornerShape(50) rounds the corners by 50 percent, which makes the
                    // badge a pill; it is drawn on the danger color.
                    Text(
                        text = stringResource(R.string.badge_new),
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(c.danger)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        color = c.onPrimary,
                        fontSize = Tokens.questChipTextSize,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(
                text = stringResource(R.string.shapes_card_subtitle),
                color = c.textSecondary,
                fontSize = Tokens.homeCaptionSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            // Both counts are widened to Long for NumberFormatter.format. With 7 and 20, the two
            // formatted strings fill shapes_card_meta in that order.
            Text(
                text = stringResource(
                    R.string.shapes_card_meta,
                    NumberFormatter.format(unlocked.toLong()),
                    NumberFormatter.format(total.toLong()),
                ),
                color = c.accent,
                fontSize = Tokens.questChipTextSize,
                fontWeight = FontWeight.Bold,
            )
        }
        ForwardChevron(c.textSecondary)
    }
}

/**
 * Renders HomeScreen in the dark Aurora theme on its background brush, centered vertically, with one
 * quest at 2 of 3 that has not been claimed and seven shapes unlocked with the new flag set.
 */
@Preview(showSystemUi = false, showBackground = false)
@Composable
private fun HomeScreenPreview() {
    DorteniaTheme(dark = true, tileSet = TileSet.Aurora) {
        Box(
            Modifier
                .fillMaxSize()
                .background(LocalDorteniaColors.current.backgroundBrush()),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
            ) {
                // Every callback is empty and questReward is null, so the preview shows the
                // layout without any navigation or rewards.
                HomeScreen(
                    best = 0L,
                    coins = 0L,
                    prevMilestone = 0L,
                    nextMilestone = 2_000L,
                    hasRun = false,
                    questReward = null,
                    quests = DailyQuests(
                        date = "",
                        quests = listOf(
                        Quest(
                            type = QuestType.MERGES_TODAY,
                            difficulty = Difficulty.Easy,
                            target = 3,
                            progress = 2,
                            claimed = false,
                        )
                    )),
                    rewardFor = { 10 },
                    onDismissQuestReward = {},
                    avatarId = 0,
                    onOpenSettings = {},
                    onOpenProfile = {},
                    onOpenShop = {},
                    shapesUnlocked = 7,
                    shapesNew = true,
                    onNewGame = {},
                    onContinue = {},
                    onOpenShapes = {},
                    onClaimQuest = {},
                )
            }
        }
    }
}
