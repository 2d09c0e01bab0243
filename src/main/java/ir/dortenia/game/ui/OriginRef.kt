package ir.dortenia.game.ui

import androidx.compose.ui.geometry.Offset

/**
 * A plain, non-state holder for a measured origin; null until measured.
 * Writing it triggers no recomposition.
 */
class OriginRef { var value: Offset? = null }
