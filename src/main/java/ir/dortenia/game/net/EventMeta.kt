package ir.dortenia.game.net

/**
 * Per-call envelope fields.
 */
data class EventMeta(
    val storeFlavor: String,
    val appVersion: String,
    val contractVersion: Int,
    val deviceTier: String,
    val locale: String,
)
