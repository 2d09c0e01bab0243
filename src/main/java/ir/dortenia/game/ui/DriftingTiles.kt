/*
 * Draws a background of faint, rounded number tiles that drift as a shared progress value changes.
 * The progress State is read only inside the graphicsLayer block, so a new progress value updates
 * each tile's layer transform without recomposing the tiles.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlin.math.PI
import kotlin.math.sin

// Drifting tiles layer: each tile is placed inside the available space by its
// fx/fy fractions, then bobbed vertically and rotated along a sine of the
// shared progress plus its own phase.
@Composable
private fun DriftingTiles(tiles: List<Drift>, progress: State<Float>?, colors: DorteniaColors) {
    // BoxWithConstraints exposes the container's maxWidth and maxHeight, which turn each tile's fx
    // and fy fractions into positions.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val width = maxWidth
        val height = maxHeight
        for (drift in tiles) {
            Box(
                modifier = Modifier
                    .size(drift.size.dp)
                    .graphicsLayer {
                        // One full sine cycle per unit of progress; no motion without a progress source.
                        val angle = if (progress == null) 0f
                        else (progress.value + drift.phase) * 2f * PI.toFloat()
                        // fx scales only the free span (container width minus tile size), so 0
                        // sits flush left and 1 flush right; e.g. 400px wide with a 60px tile and
                        // fx 0.5 gives 170px.
                        translationX = (width.toPx() - drift.size.dp.toPx()) * drift.fx
                        // amp is added as raw pixels, not dp, so the tile bobs between -amp and
                        // +amp around its fy position.
                        translationY = (height.toPx() - drift.size.dp.toPx()) * drift.fy + sin(angle) * drift.amp
                        // Rotation swings between -7 and 7 degrees in step with the bob.
                        rotationZ = sin(angle) * 7f
                    }
                    .clip(RoundedCornerShape(Tokens.tileCornerRadius))
                    .background(colors.heroTile),
                contentAlignment = Alignment.Center,
            ) {
                // Font size is 34% of the tile size, e.g. a 50 tile gives 17sp.
                Text(
                    text = NumberFormatter.format(drift.value),
                    color = colors.textPrimary.copy(alpha = 0.1f),
                    fontSize = (drift.size * 0.34f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
