/*
 * Shows a celebration modal for a new block when a NewBlock is present. A full-screen scrim dims
 * the screen and centers a card with the previous, current and next values and a continue action
 * that calls onDismiss. The scrim fades in over 200 ms, or appears at once when motion is reduced.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.res.stringResource
import ir.dortenia.game.R
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

@Composable
internal fun NewBlockModal(
    newBlock: NewBlock?,
    onDismiss: () -> Unit,
) {
    // A null block composes nothing, which hides the modal.
    newBlock ?: return
    ModalScrim {
        CelebrationCardShell {
            BlockCelebration(
                newBlock.previous,
                newBlock.value,
                newBlock.next,
                stringResource(R.string.celebrate_continue),
                onDismiss,
            )
        }
    }
}

/** Full-screen scrim that fades in (unless motion is reduced) and centers its content. */
@Composable
internal fun ModalScrim(content: @Composable BoxScope.() -> Unit) {
    val reduceMotion = LocalReduceMotion.current
    val scrim = LocalDorteniaColors.current.scrim
    // The start value is chosen once, when this first enters composition.
    val shade = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // The Unit key runs the fade once per entry into composition.
    LaunchedEffect(Unit) {
        if (!reduceMotion) {
            shade.animateTo(1f, tween(200, easing = Tokens.gameplayEasing))
        }
    }
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                // Scales the theme's own alpha, so the scrim ends at that alpha rather than
                // opaque. For example, 0.6 at shade 0.5 draws 0.3.
                drawRect(scrim.copy(alpha = scrim.alpha * shade.value))
            }
            // Consume taps so they don't reach what lies beneath the scrim.
            .clickable(interactionSource = source, indication = null, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
