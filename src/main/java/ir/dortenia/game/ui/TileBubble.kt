package ir.dortenia.game.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ir.dortenia.game.engine.Tile

/** The face of [tile]: a [TileBlock] of its value, as large as the space [modifier] grants. */
@Composable
internal fun TileBubble(tile: Tile, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        TileBlock(value = tile.value, size = minOf(maxWidth, maxHeight))
    }
}
