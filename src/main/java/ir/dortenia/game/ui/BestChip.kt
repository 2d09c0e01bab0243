/*
 * Draws the game screen's top-bar back and gear icons and a best-score chip, and provides helpers
 * that set a graphics layer's scale, and its visibility, from an animated value and a boolean
 * state. The icons and the chip take their colors from the theme. The helpers only write into the
 * GraphicsLayerScope they are given.
 */
package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

// Top bar icons, their fade and scale helpers, and the best-score chip of the
// game screen. They use the following members declared elsewhere:
// internal fun DrawScope.backChevron(color: Color)
// region Top bar

/** Back chevron. */
@Composable
internal fun TopBarBackIcon(colors: DorteniaColors) {
    // The chevron uses the theme's primary text color, so it follows light and dark color sets.
    Canvas(Modifier.size(Tokens.gameHeaderGlyphSize)) { backChevron(colors.textPrimary) }
}

/** Gear icon. */
@Composable
internal fun TopBarGearIcon(colors: DorteniaColors) {
    Canvas(Modifier.size(Tokens.gameHeaderGlyphSize)) { gear(colors.textPrimary) }
}

// endregion

private fun applyScale(anim: Animatable<Float, *>, s: GraphicsLayerScope) {
    // Both axes take the same animated value, so scaling stays uniform; a value of 0.5 halves
    // width and height about the layer's transform origin.
    s.scaleX = anim.value
    s.scaleY = anim.value
}

// region Score / best chips

/** Trophy + best score in a compact chip. */
@Composable
internal fun BestChip(best: Long, modifier: Modifier = Modifier) {
    val colors = LocalDorteniaColors.current
    val bestText = NumberFormatter.formatTile(best)
    // The description joins the localized label and the same formatted number shown on screen, so
    // a screen reader reads what is displayed.
    val contentDesc = "${stringResource(R.string.best_label)} $bestText"
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = modifier
            .clip(RoundedCornerShape(Tokens.buttonCornerRadius))
            .background(colors.surfaceVariant)
            .border(1.dp, colors.border, RoundedCornerShape(Tokens.buttonCornerRadius))
            .semantics(mergeDescendants = true) { contentDescription = contentDesc }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Canvas(Modifier.size(Tokens.coinIconSize)) { trophy() }
        Text(
            text = bestText,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            fontSize = Tokens.coinCountTextSize,
            style = LocalTextStyle.current.copy(
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

// endregion

// region Top bar state

private fun readBooleanState(s: MutableState<Boolean>) = s.value
private fun writeBooleanState(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readLongState(s: MutableState<Long>): Long = s.value

private fun applyFadeAndScale(anim: Animatable<Float, *>, flag: MutableState<Boolean>, s: GraphicsLayerScope) {
    // Alpha is either fully opaque or fully transparent and is not blended, while the scale still
    // follows the animation.
    s.alpha = if (readBooleanState(flag)) 1f else 0f
    s.scaleX = anim.value
    s.scaleY = anim.value
}

// endregion
