package ir.dortenia.game.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Per-tile visual: background color, content color and a [glowLevel].
 */
@Immutable
data class TileVisual(
    val background: Color,
    val content: Color,
    val glowLevel: Int,
)
