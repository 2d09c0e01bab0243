package ir.dortenia.game.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import ir.dortenia.game.format.NumberFormatter
import kotlinx.coroutines.delay
import java.util.TimeZone

/* The countdown to the next daily quest set, which rolls over at local midnight. */

private const val DAY_MS = 86_400_000L

/** Milliseconds from [nowMillis] to the next local midnight (1..[DAY_MS]). */
private fun millisToMidnight(nowMillis: Long = System.currentTimeMillis()): Long {
    // The zone offset is added first, the same way the day key is taken elsewhere.
    val local = nowMillis + TimeZone.getDefault().getOffset(nowMillis)
    return DAY_MS - Math.floorMod(local, DAY_MS)
}

/** Hours, minutes and seconds left until local midnight; ticks on each whole second. */
@Composable
fun rememberCountdownToMidnight(): Triple<Int, Int, Int> {
    var left by remember { mutableLongStateOf(millisToMidnight()) }
    LaunchedEffect(Unit) {
        while (true) {
            // Wakes at the next second boundary so the seconds digit changes on time.
            delay(1_000L - System.currentTimeMillis() % 1_000L)
            left = millisToMidnight()
        }
    }
    // Capped at 23:59:59, so the exact midnight instant never reads 24:00:00.
    val total = (left / 1_000L).coerceAtMost(DAY_MS / 1_000L - 1)
    return Triple((total / 3_600).toInt(), (total / 60 % 60).toInt(), (total % 60).toInt())
}

/** "hh:mm:ss" in the game's digits, with tabular figures so the width holds while ticking. */
@Composable
fun CountdownDigits(h: Int, m: Int, s: Int, color: Color, fontSize: TextUnit, weight: FontWeight) {
    val text = listOf(h, m, s).joinToString(":") { v ->
        // Zero-padded before conversion so the leading zero gets the same digit set.
        NumberFormatter.format(v / 10) + NumberFormatter.format(v % 10)
    }
    Text(
        text,
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        maxLines = 1,
        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
    )
}

/** A clock face with two hands, drawn into the current [DrawScope]. */
fun DrawScope.clockGlyph(color: Color) {
    // Like checkGlyph, everything scales with the shorter side.
    val m = size.minDimension
    val sw = m * 0.12f
    drawCircle(color, radius = (m - sw) / 2f, center = center, style = Stroke(width = sw))
    drawLine(color, start = center, end = Offset(center.x, center.y - m * 0.28f),
        strokeWidth = sw, cap = StrokeCap.Round)
    drawLine(color, start = center, end = Offset(center.x + m * 0.2f, center.y + m * 0.08f),
        strokeWidth = sw, cap = StrokeCap.Round)
}
