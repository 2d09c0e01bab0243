/*
 * Renders the home screen's daily challenges section: a header row with the title and a countdown
 * pill, then placeholder rows while the quest list is null, or one ChallengeRow per quest. Rewards
 * come from the caller's rewardFor lookup by difficulty, and claims are reported back by list
 * position.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.quest.Difficulty
import ir.dortenia.game.quest.Quest
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * A null list means still loading, while an empty list renders only the header.
 */
@Composable
internal fun DailyChallenges(
    challenges: List<Quest>?,
    rewardFor: (Difficulty) -> Int,
    onClaim: (Int) -> Unit,
) {
    val colors = LocalDorteniaColors.current
    Column(
        modifier = Modifier
            .widthIn(max = Tokens.dialogMaxWidth)
            .fillMaxWidth(),
    ) {
        // Section title with the reset countdown on the far side.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.quests_title),
                color = colors.textPrimary,
                fontSize = Tokens.homeSectionTitleSize,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes the leftover width, pushing the countdown to the far end.
            Spacer(Modifier.weight(1f))
            CountdownPill()
        }
        // While challenges are still loading, show one placeholder row per difficulty.
        if (challenges == null) {
            // Placeholder count follows the number of Difficulty entries; for example, three
            // entries give three placeholders and two gaps.
            repeat(Difficulty.entries.size) { index ->
                ChallengeRowPlaceholder()
                if (index < Difficulty.entries.size - 1) Spacer(Modifier.height(Tokens.questRowGap))
            }
        } else
        challenges.forEachIndexed { idx, q ->
            // Keying remember on onClaim and idx gives ChallengeRow the same callback instance
            // across recompositions while neither changes.
            val onClaimIndex = remember(onClaim, idx) { { onClaim(idx) } }
            ChallengeRow(
                quest = q,
                reward = rewardFor(q.difficulty),
                onClaim = onClaimIndex,
            )
            // Gaps go only between rows, never after the last one.
            if (idx < challenges.lastIndex) Spacer(Modifier.height(Tokens.questRowGap))
        }
    }
}
