package ir.dortenia.game.net

/** A parsed in-app popup. [frequency] and [frequencyN] are the raw values from the payload. */
data class PopupData(
    val id: String,
    val imageUrl: String?,
    val title: String,
    val body: String,
    val buttons: List<PopupButton>,
    val showClose: Boolean,
    val frequency: String,
    val frequencyN: Int,
)
