package ir.dortenia.game.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * The coin bursts in the air, shared through [LocalCoinFlight]. [launch] starts a burst and holds
 * the coin HUD's count until the burst's first coins land ([release]); [finish] removes it.
 */
class CoinFlightState {
    /** Centre of the HUD coin icon in root coordinates; null until measured. */
    var target: Offset? = null

    /** Root offset of the overlay, to turn root coordinates into overlay-local ones. */
    var overlayTopLeft by mutableStateOf(Offset.Zero)

    /** Bursts in flight, oldest first. */
    val flights = mutableStateListOf<CoinFlight>()

    private var holds by mutableIntStateOf(0)
    private var nextId = 0L

    /** True while a burst's coins are still on their way to the HUD. */
    val holding: Boolean get() = holds > 0

    /** Starts a burst of [amount] from [from] (root coordinates; null = the overlay's middle). */
    fun launch(amount: Int, from: Offset?, announcement: String) {
        holds++
        flights += CoinFlight(++nextId, amount, from, announcement)
    }

    /** The burst's first coins have landed (or none fly): the HUD may count up. */
    fun release() {
        if (holds > 0) holds--
    }

    /** The burst is over; drop it. */
    fun finish(flight: CoinFlight) {
        flights.remove(flight)
    }
}
