/*
 * Small private Compose building blocks: a tinted pill with a dot for a mode name, a low-emphasis
 * tappable text action, a direction-aware chevron drawn on a Canvas, and a circular avatar button.
 * Colours come from LocalDorteniaColors and sizes from Tokens, so theme changes reach these pieces
 * without edits here. Only the chevron depends on layout direction, which it reads from
 * LocalLayoutDirection.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/** Pill showing a mode name next to a small accent-coloured dot. */
@Composable
internal fun ModeLabel(text: String, accent: Color) {
    val c = LocalDorteniaColors.current
    // Clip comes before background so the 16% accent tint fills only the rounded pill shape, while
    // the dot uses the full accent colour.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(accent.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(accent),
        )
        Text(
            text = text,
            color = c.textPrimary,
            fontSize = Tokens.questChipTextSize,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A quiet, clickable text action in the secondary text colour. */
@Composable
internal fun QuietAction(text: String, onClick: () -> Unit) {
    val c = LocalDorteniaColors.current
    // The first padding sits outside the clip and clickable, adding spacing outside the ripple;
    // the second sits inside, enlarging the tappable area around the text.
    Text(
        text = text,
        modifier = Modifier
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        color = c.textSecondary,
        fontSize = Tokens.topActionTextSize,
        fontWeight = FontWeight.Bold,
    )
}

/** Forward chevron pointing the layout's reading direction (mirrored under RTL). */
@Composable
internal fun ForwardChevron(color: Color) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier = Modifier.size(16.dp)) {
        // Stroke width scales with the canvas, so at 16dp it is about 2.56dp.
        val stroke = size.width * 0.16f
        // The RTL values mirror the LTR ones exactly: tip 0.70 becomes 0.30 and back 0.34 becomes
        // 0.66, since each pair sums to the full width.
        val tipX = if (rtl) size.width * 0.30f else size.width * 0.70f
        val backX = if (rtl) size.width * 0.66f else size.width * 0.34f
        // Two round-capped strokes run from the upper back point to the mid-height tip and down to
        // the lower back point, forming a V that opens away from the tip.
        drawLine(color, Offset(backX, size.height * 0.20f), Offset(tipX, size.height * 0.50f),
            strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(tipX, size.height * 0.50f), Offset(backX, size.height * 0.80f),
            strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

/** Profile entry: the current identity avatar, drawn bare in a clickable circle. */
@Composable
internal fun ProfileAvatar(avatarId: Int, onClick: () -> Unit) {
    // The label is resolved here because stringResource is composable and cannot be called inside
    // the semantics lambda.
    val openDesc = stringResource(R.string.profile_open)
    // Clip precedes clickable so both the ripple and the hit shape are circular.
    Box(
        modifier = Modifier
            .size(Tokens.settingsEntrySize)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = openDesc },
        contentAlignment = Alignment.Center,
    ) {
        AvatarIcon(id = avatarId, size = Tokens.settingsEntrySize)
    }
}
