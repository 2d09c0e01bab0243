/*
 * Draws a horizontal progress gauge next to a fixed-width icon and label. The filled part of the
 * gauge is a gradient overlaid with repeating slanted stripes. The fraction and pulse lambdas are
 * read inside the draw and graphics-layer blocks, so they are evaluated when drawing rather than
 * during composition. Pulse drives both the stripe shift and the icon scale, so the two move
 * together.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

private val TRACK_HEIGHT = 7.dp

// Stripe geometry, in multiples of the track height (the gap is in pixels): each stripe runs one
// height across, rises 1.7 heights so it crosses the whole track, and is 0.35 heights thick.
private const val WAVE_WIDTH_PER_HEIGHT = 1f
private const val WAVE_GAP = 8f
private const val WAVE_HALF_STROKE = 0.35f
private const val WAVE_RISE_PER_HEIGHT = 1.7f

// A full-width progress track followed by an icon and a single-line label; the whole row is
// merged for accessibility and announced with the given description.
@Composable
internal fun ProgressTrack(
    fraction: () -> Float,
    label: String,
    description: String,
    icon: @Composable () -> Unit,
    pulse: () -> Float = { 0f },
) {
    val colors = LocalDorteniaColors.current
    // Label column width comes from the label text size times 3.6, so it does not depend on the
    // label text; at 12sp with font scale 1 this is 43.2dp.
    val labelWidth = with(LocalDensity.current) {
        (Tokens.scoreLabelTextSize * 3.6f).toDp()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the track whatever width the label column and 10dp spacing leave; clip
        // comes before drawBehind so the stripes are also cut to the pill shape.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(TRACK_HEIGHT)
                .clip(CircleShape)
                .background(colors.surfaceRecessed)
                .drawBehind {
                    // Filled width in pixels, e.g. a 200px track at fraction 0.25 fills 50px.
                    val widthPx = size.width * fraction()
                    val heightPx = size.height
                    val waveWidth = heightPx * WAVE_WIDTH_PER_HEIGHT
                    // Shifts stripes by pulse times one period, so pulse running 0 to 1 moves them
                    // exactly one stripe-plus-gap and the pattern repeats seamlessly.
                    val shift = pulse() * (waveWidth + WAVE_GAP)
                    val lineStroke = heightPx * WAVE_HALF_STROKE
                    // Gradient and stripes are confined to the filled part only.
                    clipRect(left = 0f, top = 0f, right = widthPx, bottom = heightPx) {
                        // The gradient spans the filled width, not the whole track, so the full
                        // color range shows at any fraction.
                        drawRect(
                            Brush.horizontalGradient(
                                0f to colors.gaugeEnd,
                                0.55f to colors.gaugeMid,
                                1f to colors.gaugeStart,
                                startX = 0f,
                                endX = widthPx,
                            ),
                        )
                        run {
                            // Starts one stripe width left of zero and runs past the right edge,
                            // so slanted stripes still cover both ends when shifted.
                            var x = -waveWidth + shift
                            while (x < widthPx + waveWidth) {
                                // Each stripe is extended by the stroke beyond the bottom edge and
                                // the leading end, so its line caps fall outside the clip.
                                drawLine(
                                    colors.warningOrange.copy(alpha = 0.43f),
                                    start = Offset(x - waveWidth - lineStroke, heightPx + lineStroke),
                                    end = Offset(
                                        x + lineStroke,
                                        heightPx + lineStroke - heightPx * WAVE_RISE_PER_HEIGHT,
                                    ),
                                    strokeWidth = heightPx * WAVE_HALF_STROKE,
                                )
                                x += waveWidth + WAVE_GAP
                            }
                        }
                    }
                },
        )
        Row(
            modifier = Modifier.width(labelWidth),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon grows up to 18% with pulse, e.g. pulse 0.5 gives scale 1.09.
            Box(modifier = Modifier.graphicsLayer { scaleX = 1f + pulse() * 0.18f; scaleY = scaleX }) {
                icon()
            }
            // Tabular figures keep digits equal width, so changing numbers do not jitter; one
            // unwrapped line keeps it inside the fixed column.
            Text(
                text = label,
                color = colors.textSecondary,
                fontSize = Tokens.scoreLabelTextSize,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
                style = LocalTextStyle.current.copy(
                    fontFeatureSettings = "tnum",
                ),
            )
        }
    }
}
