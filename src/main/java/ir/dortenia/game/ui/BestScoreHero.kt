/*
 * Draws the home screen's best-score block: a caption, a row holding a trophy, the score and a
 * sparkle, and a hint while no score exists yet. The caller drives the count-up by moving
 * displayFrac, since the visible number is bestScore scaled by it. Screen readers always hear the
 * full bestScore, whatever the fraction. Colors come from LocalDorteniaColors and sizes from Tokens.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * The best-score block: a caption, a trophy, the score scaled by [displayFrac] for the
 * count-up, and a little sparkle.
 */
@Composable
internal fun BestScoreHero(bestScore: Long, displayFrac: Float) {
    // The palette is read once from the composition local and shared by every text in the block.
    val colors = LocalDorteniaColors.current

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = stringResource(R.string.best_label),
            color = colors.textSecondary,
            fontSize = Tokens.homeBestLabelSize,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(6.dp))
        // The trophy, score and sparkle sit 14 dp apart and are centered vertically against the
        // taller 48 dp trophy. The score text multiplies in double and truncates with toLong, so
        // bestScore 1200 at displayFrac 0.5 shows formatTile(600). At 0.999 it shows
        // formatTile(1198). It stays on one clipped line, and tabular figures keep its width
        // steady while the digits change.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Trophy.
            Canvas(Modifier.size(48.dp)) { trophy() }

            // Best score, counting up on a single line; the spoken description always
            // gives the full value.
            Text(
                text = NumberFormatter.formatTile((bestScore * displayFrac.toDouble()).toLong()),
                modifier = Modifier.semantics { contentDescription = NumberFormatter.format(bestScore) },
                color = colors.textPrimary,
                fontSize = Tokens.homeBestSize,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )

            // Sparkle.
            Canvas(Modifier.size(18.dp)) {
                // The two lengths passed are half and a fifth of the canvas's smaller side, 9 dp
                // and 3.6 dp here, so they follow the Canvas size.
                drawPath(
                    path = sparklePath(
                        center,
                        size.minDimension * 0.5f,
                        size.minDimension * 0.2f,
                    ),
                    color = Tokens.sparkle,
                )
            }
        }

        // Hint shown only before the player has any best score.
        if (bestScore <= 0L) {
            // The hint appears for any score of zero or below.
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.home_best_sub_zero),
                color = colors.textSecondary,
                fontSize = Tokens.homeCaptionSize,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
