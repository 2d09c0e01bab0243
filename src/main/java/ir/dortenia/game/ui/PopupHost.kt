/*
 * Renders a server-described popup as a modal overlay: a scrim covering the screen, with a
 * centered, scrollable card on top. The card shows an optional header image with an optional close
 * button, then a title, a body and a stack of buttons, each drawn only when its data is present.
 * Interaction leaves only through the two callbacks. Button taps forward the button's PopupAction
 * to onAction, and both the back key and the close button call onClose. The popup never hides
 * itself, so the caller must stop composing it.
 */
package ir.dortenia.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.net.PopupAction
import ir.dortenia.game.net.PopupData
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * The header image keeps a width-to-height ratio of 3/2 = 1.5, so a card 300dp wide shows an image
 * 200dp tall.
 */
const val POPUP_IMAGE_ASPECT_W = 3f
const val POPUP_IMAGE_ASPECT_H = 2f

/**
 * Server-driven popup dialog built from [PopupData]. Each button dispatches its
 * [PopupAction] via [onAction]; the back key and the optional close button call [onClose].
 */
@Composable
fun PopupHost(
    popup: PopupData,
    onAction: (PopupAction) -> Unit,
    onClose: () -> Unit,
) {
    val c = LocalDorteniaColors.current
    BackHandler(enabled = true, onBack = onClose) // the device back key closes the popup

    Box(
        // the scrim swallows taps so they don't reach the content behind it
        modifier = Modifier.fillMaxSize().background(c.scrim).clickable(
            interactionSource = rememberNoOp(),
            indication = null,
            onClick = {},
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The order of modifiers matters here. widthIn caps the card before fillMaxWidth stretches
        // it up to that cap. The padding comes before clip and background, so it forms a
        // transparent margin outside the rounded surface. The scroll comes last, so the whole card
        // scrolls when it is taller than the screen.
        Column(
            modifier = Modifier
                .widthIn(max = Tokens.dialogMaxWidth)
                .fillMaxWidth()
                .padding(Tokens.screenPadding)
                .clip(RoundedCornerShape(Tokens.dialogCornerRadius))
                .background(c.surface)
                .verticalScroll(rememberScrollState()),
        ) {
            // This Box stacks the close button over the image. When there is no image, the Box is
            // only as tall as the close button.
            Box(Modifier.fillMaxWidth()) {
                if (popup.imageUrl != null) {
                    NetworkImage(
                        url = popup.imageUrl,
                        modifier = Modifier.fillMaxWidth().aspectRatio(POPUP_IMAGE_ASPECT_W / POPUP_IMAGE_ASPECT_H),
                    )
                }
                // TopStart follows the layout direction, so in right-to-left locales the button
                // sits at the top right.
                if (popup.showClose) {
                    Box(
                        modifier = Modifier.padding(10.dp).size(32.dp)
                            .clip(CircleShape).background(c.scrim).clickable(onClick = onClose)
                            .align(Alignment.TopStart),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("\u2715", color = c.onPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Column(
                modifier = Modifier.padding(Tokens.dialogPadding),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Empty title or body text is left out entirely, so spacedBy adds no 14dp gap for
                // an element that is missing.
                if (popup.title.isNotEmpty()) {
                    Text(
                        popup.title,
                        color = c.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (popup.body.isNotEmpty()) {
                    Text(
                        popup.body,
                        color = c.textSecondary,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Buttons appear in list order. With an empty list and showClose false, the
                    // back key is the only way to dismiss the popup.
                    for (b in popup.buttons) {
                        TactileButton(
                            text = b.label,
                            onClick = remember(onAction, b) { { onAction(b.action) } },
                            face = if (b.primary) c.primary else c.surfaceVariant,
                            lip = if (b.primary) c.primaryEdge else c.surfaceVariantEdge,
                            label = if (b.primary) c.onPrimary else c.textPrimary,
                            modifier = Modifier.widthIn(max = 220.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Interaction source for a clickable that shows no indication. */
@Composable
private fun rememberNoOp(): MutableInteractionSource = remember { MutableInteractionSource() }
