package ir.dortenia.game.ui

import androidx.compose.ui.geometry.Offset

/** A coin flight: its id, amount, optional start offset and announcement text. */
data class CoinFlight(
    val id: Long,
    val amount: Int,
    val from: Offset?,
    val announcement: String,
)
