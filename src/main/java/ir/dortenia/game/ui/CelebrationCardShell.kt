/*
 * Builds the celebration cards shown for a promotion or a retirement. Both cards place their
 * contents inside CelebrationCardShell, which supplies the width cap, the rounded elevated
 * surface, the padding and a spring entry scale. NewBlockCard passes a promotion's previous,
 * current and next block values to BlockCelebration, which stacks the title, the ladder and the
 * advance button. RetirementCard hands its body to RetirementCardContent in the shell's column
 * scope.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/** Celebratory card skeleton: enter scale animation (skipped under
 *  reduce-motion) plus the surface/radius chrome shared by the block and retirement cards. */
@Composable
internal fun CelebrationCardShell(content: @Composable ColumnScope.() -> Unit) {
    val c = LocalDorteniaColors.current
    val reduce = LocalReduceMotion.current
    // Under reduce-motion the value starts at 1f, so the card is drawn at full size and the effect
    // below never animates; otherwise the card grows from 80%.
    val entryScale = remember { Animatable(if (reduce) 1f else 0.8f) }
    // Keyed on Unit, so the spring runs once when the card enters composition and not again on
    // recomposition; remember keeps the same Animatable across recompositions.
    LaunchedEffect(Unit) {
        // A damping ratio below 1 lets the scale overshoot slightly past full size before it
        // settles.
        if (!reduce) entryScale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 1400f))
    }
    // The scale lives in a graphics layer placed ahead of the clip and background, so the whole
    // surface grows visually while layout still measures it at full size.
    Column(
        Modifier
            .padding(Tokens.screenPadding)
            .widthIn(max = Tokens.dialogMaxWidth)
            .graphicsLayer { scaleX = entryScale.value; scaleY = entryScale.value }
            .clip(RoundedCornerShape(Tokens.dialogCornerRadius))
            .background(c.surfaceElevated)
            .padding(Tokens.dialogPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** Block-up celebration card for a promotion. */
@Composable
internal fun NewBlockCard(promotion: Promotion, onAdvance: () -> Unit, hasRetirement: Boolean) {
    CelebrationCardShell {
        // The button reads as "more" when a retirement card is still to follow, and as "continue"
        // otherwise.
        BlockCelebration(
            previous = promotion.block.previous,
            current = promotion.block.value,
            next = promotion.block.next,
            buttonText = stringResource(
                if (hasRetirement) R.string.celebrate_more else R.string.celebrate_continue,
            ),
            onAdvance = onAdvance,
        )
    }
}

/** Block-up celebration: the title, the block ladder around the new block and the advance button. */
@Composable
internal fun ColumnScope.BlockCelebration(
    previous: Long,
    current: Long,
    next: Long,
    buttonText: String,
    onAdvance: () -> Unit,
) {
    Text(
        text = stringResource(R.string.celebrate_block_title),
        color = LocalDorteniaColors.current.celebration,
        fontSize = Tokens.dialogTitleSize,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(20.dp))
    BlockLadder(
        previous = previous,
        current = current,
        next = next,
        nextLabel = stringResource(R.string.celebrate_next_label),
    )
    Spacer(Modifier.height(26.dp))
    AccentButton(text = buttonText, onClick = onAdvance)
}

/** Celebration card for a retirement. */
@Composable
internal fun RetirementCard(retirement: Retirement, onDismiss: () -> Unit) {
    val c = LocalDorteniaColors.current
    CelebrationCardShell {
        // The shell's ColumnScope is the receiver of the content, along with the colors read once
        // outside the shell.
        RetirementCardContent(c, retirement, onDismiss)
    }
}
