/*
 * Renders a bug-report form inside a DorteniaSheet. The form has a message field, an optional
 * remaining-count line, a read-only preview of the attached diagnostics, an inline error notice
 * and a send button. BugReportSheet keeps the message text and a SubmitState in saveable state.
 * The send button moves the state to Submitting, calls the suspend onSubmit with the trimmed
 * message in a coroutine, and then moves to Success or Error from its Boolean result. ReportForm
 * is rebuilt from the message and state to decide whether sending is enabled and whether the
 * counter shows. On Success the form is swapped for SubmitSuccess, and DiagRow lays out each
 * diagnostics pair.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.ReportDiagnostics
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlinx.coroutines.launch

/**
 * Diameter of the round success badge; the check-mark canvas inside it is drawn at half this size,
 * 28dp.
 */
private val SUCCESS_BADGE: Dp = 56.dp

/**
 * The bug-report sheet.
 *
 * The form limits live in [ReportForm]; the diagnostics preview shown
 * beside the message comes from [ReportDiagnostics]. Submission goes
 * through [onSubmit] — Success swaps the form for the in-sheet success
 * state, Error shows an inline message and lets the user retry.
 */
@Composable
fun BugReportSheet(
    diagnostics: ReportDiagnostics,
    onSubmit: suspend (message: String) -> Boolean,
    onClose: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    // State survives rotation so a half-typed report is not lost.
    var message by rememberSaveable { mutableStateOf("") }
    // Saved with the message, so after rotation the sheet comes back in the same Idle, Error or
    // Success state. A send that the rotation cut off has no coroutine left to end it, so it comes
    // back as Idle and can be sent again.
    var submitState by rememberSaveable { mutableStateOf(SubmitState.Idle) }
    // LaunchedEffect(Unit) runs only when the sheet first enters composition, which includes
    // coming back after rotation. So it clears only a Submitting state restored from saved state,
    // never one the button sets later.
    LaunchedEffect(Unit) { if (submitState == SubmitState.Submitting) submitState = SubmitState.Idle }
    // The scope is tied to this composition, so if the sheet leaves composition, a send in flight
    // is cancelled and its result never reaches submitState.
    val scope = rememberCoroutineScope()
    // May be null when no software keyboard controller is present, hence the ?. call below.
    val keyboard = LocalSoftwareKeyboardController.current

    DorteniaSheet(title = stringResource(R.string.report_title), onClose = onClose) {
        // On Success the lambda returns early, so nothing of the form is drawn. The close button
        // there uses the sheet's dismiss action from LocalSheetDismiss rather than onClose.
        if (submitState == SubmitState.Success) {
            SubmitSuccess(LocalSheetDismiss.current)
            return@DorteniaSheet
        }
        // Built anew on every recomposition from the current message and state, so canSubmit,
        // showsRemaining and remaining always match what is on screen.
        val form = ReportForm(message = message, state = submitState)

        // Message field, carrying its localised label for accessibility.
        val label = stringResource(R.string.report_message_label)
        // Every edit passes through ReportForm.clamp before it is stored. Typing after a failed
        // send resets Error to Idle, which hides the error text. The field is disabled while
        // Submitting, so the text cannot change before the send coroutine reads it.
        BasicTextField(
            value = message,
            onValueChange = {
                message = ReportForm.clamp(it)
                if (submitState == SubmitState.Error) submitState = SubmitState.Idle
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = label },
            enabled = submitState != SubmitState.Submitting,
            textStyle = LocalTextStyle.current.copy(
                color = colors.textPrimary,
                fontSize = Tokens.questDescSize,
            ),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp, max = 200.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surfaceVariant)
                        .border(1.dp, colors.border, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    // The hint shows only while the message is empty. It is placed before
                    // innerTextField, so the cursor is drawn on top of it in the same Box.
                    if (message.isEmpty()) {
                        Text(
                            stringResource(R.string.report_hint),
                            color = colors.textSecondary,
                            fontSize = Tokens.questDescSize,
                        )
                    }
                    innerTextField()
                }
            },
        )
        // Whether the counter shows is decided by ReportForm. It turns to the danger colour
        // exactly when remaining reaches 0.
        if (form.showsRemaining) {
            Text(
                stringResource(R.string.report_remaining, NumberFormatter.format(form.remaining)),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 6.dp),
                color = if (form.remaining == 0) colors.danger else colors.textSecondary,
                fontSize = Tokens.questChipTextSize,
            )
        }

        // Preview of the diagnostics attached to the report
        // (version · OS · device · locale).
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surfaceRecessed)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.report_attached),
                color = colors.textSecondary,
                fontSize = Tokens.questChipTextSize,
                fontWeight = FontWeight.Bold,
            )
            // Joins version code and flavour, so versionCode 42 with flavour "play" reads "42
            // (play)". The OS row below reads release, then "· SDK" and the SDK number.
            DiagRow(stringResource(R.string.report_diag_version), "${diagnostics.versionCode} (${diagnostics.storeFlavor})")
            DiagRow(stringResource(R.string.report_diag_os), "${diagnostics.osRelease} · SDK ${diagnostics.osVersion}")
            DiagRow(stringResource(R.string.report_diag_device), diagnostics.deviceModel)
            DiagRow(stringResource(R.string.report_diag_locale), diagnostics.locale)
        }

        // The Polite live region makes screen readers announce the error text when it appears,
        // without cutting off speech already in progress.
        if (submitState == SubmitState.Error) {
            Text(
                stringResource(R.string.report_error),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = colors.danger,
                fontSize = Tokens.questDescSize,
            )
        }

        Box(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), contentAlignment = Alignment.Center) {
            // While Submitting, the label switches to the sending string. The click hides the
            // keyboard first, then sets Submitting before launching, so the field disables at
            // once. The coroutine then stores Success or Error from onSubmit's Boolean.
            TactileButton(
                text = stringResource(
                    if (submitState == SubmitState.Submitting) R.string.report_sending else R.string.report_send,
                ),
                onClick = {
                    keyboard?.hide()
                    submitState = SubmitState.Submitting
                    scope.launch {
                        // The message is read inside the coroutine, after the state change, and
                        // trimmed, so leading and trailing whitespace is never sent.
                        val text = message.trim()
                        val ok = onSubmit(text)
                        submitState = if (ok) SubmitState.Success else SubmitState.Error
                    }
                },
                // Full colours while the form can be submitted, muted ones otherwise.
                face = if (form.canSubmit) colors.primary else colors.surfaceVariant,
                lip = if (form.canSubmit) colors.primaryEdge else colors.surfaceVariantEdge,
                label = if (form.canSubmit) colors.onPrimary else colors.textSecondary,
                minWidth = 220.dp,
                enabled = form.canSubmit,
            )
        }
    }
}

/** The in-sheet confirmation shown after a successful submit. */
@Composable
private fun SubmitSuccess(onClose: () -> Unit) {
    // Stacks the badge, title, body text and a close button in a centred column. The spacers set
    // the gaps at 14dp, 4dp and 20dp.
    val colors = LocalDorteniaColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(SUCCESS_BADGE)
                .clip(CircleShape)
                .background(colors.celebration),
            contentAlignment = Alignment.Center,
        ) {
            // The canvas is half the badge, so the check glyph has a margin of a quarter of the
            // diameter on each side. It is drawn in onPrimary over the celebration colour.
            Canvas(modifier = Modifier.size(SUCCESS_BADGE * 0.5f)) {
                checkGlyph(colors.onPrimary)
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            stringResource(R.string.report_success_title),
            color = colors.textPrimary,
            fontSize = Tokens.questTitleSize,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.report_success),
            color = colors.textSecondary,
            fontSize = Tokens.questDescSize,
        )
        Spacer(Modifier.height(20.dp))
        TactileButton(
            text = stringResource(R.string.report_close),
            onClick = onClose,
            face = colors.primary,
            lip = colors.primaryEdge,
            label = colors.onPrimary,
            minWidth = 200.dp,
        )
    }
}

/**
 * Shows one diagnostics pair, with the label in the secondary colour at the start and the bold
 * value pushed to the end by SpaceBetween. Top alignment keeps the two texts' first lines level
 * when one of them is taller.
 */
@Composable
private fun DiagRow(label: String, value: String) {
    val colors = LocalDorteniaColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = colors.textSecondary, fontSize = Tokens.questChipTextSize)
        Text(value, color = colors.textPrimary, fontSize = Tokens.questChipTextSize, fontWeight = FontWeight.Bold)
    }
}
