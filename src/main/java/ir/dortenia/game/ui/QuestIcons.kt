/*
 * Supplies two Compose pieces for the quest UI: a localized one-line description built from a
 * quest's type and formatted target, and an entry icon drawn on a canvas. The icon is painted back
 * to front so later shapes cover earlier ones: first the shadow, then the shaded card body, a
 * darker header band, two darker rings, and finally a white dot.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.quest.Quest
import ir.dortenia.game.quest.QuestType

/** Short label for the quest. */
@Composable
fun Quest.description(): String {
    // The target is formatted once and passed as the single format argument to whichever string
    // resource the type selects.
    val t = NumberFormatter.format(target)
    // This when is exhaustive over QuestType, so adding a type requires a matching string here.
    return when (type) {
        QuestType.MERGES_TODAY -> stringResource(R.string.quest_desc_merges, t)
        QuestType.SCORE_IN_RUN -> stringResource(R.string.quest_desc_score, t)
        QuestType.CREATE_TILE -> stringResource(R.string.quest_desc_create, t)
        QuestType.CHAIN_LENGTH -> stringResource(R.string.quest_desc_chain, t)
        QuestType.COINS_TODAY -> stringResource(R.string.quest_desc_coins, t)
        QuestType.POWERUPS_TODAY -> stringResource(R.string.quest_desc_powerups, t)
        QuestType.PROMOTIONS_TODAY -> stringResource(R.string.quest_desc_promotions, t)
    }
}

/** Quests entry icon: a card with two rings and a white dot. */
@Composable
fun QuestsEntryIcon(color: Color, size: Dp) {
    // All geometry is fractions of the canvas width and height, so the drawing scales with the
    // size parameter; inside the scope, this.size is the pixel size.
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // This corner radius is shared by the card and the header band; for example, a 100 px wide
        // canvas gives 14 px corners.
        val r = w * 0.14f
        // The card spans 16–84% across and 22–84% down; on a 100 px square it is a 68×62 px rect
        // at (16, 22).
        val card = Path().apply {
            addRoundRect(
                RoundRect(
                    Rect(Offset(w * 0.16f, h * 0.22f), Size(w * 0.68f, h * 0.62f)),
                    CornerRadius(r),
                ),
            )
        }
        // The shadow is drawn before the body so the body paints over it.
        iconShadow(card, color)
        drawPath(card, depthBrush(color))
        // header band
        drawRoundRect(
            color = color.darken(0.18f),
            topLeft = Offset(w * 0.16f, h * 0.22f),
            size = Size(w * 0.68f, h * 0.16f),
            cornerRadius = CornerRadius(r),
        )
        // rings
        drawRoundRect(
            color = color.darken(0.28f),
            topLeft = Offset(w * 0.33f, h * 0.11f),
            size = Size(w * 0.06f, h * 0.17f),
            cornerRadius = CornerRadius(w * 0.03f),
        )
        // The second ring mirrors the first about the centre (0.61 + 0.06 = 1 − 0.33). Both rings
        // run from 11% to 28% down, so they stick out above the card top at 22%.
        drawRoundRect(
            color = color.darken(0.28f),
            topLeft = Offset(w * 0.61f, h * 0.11f),
            size = Size(w * 0.06f, h * 0.17f),
            cornerRadius = CornerRadius(w * 0.03f),
        )
        // white dot
        drawCircle(
            color = Color.White.copy(alpha = 0.92f),
            radius = w * 0.11f,
            center = Offset(w * 0.5f, h * 0.6f),
        )
    }
}
