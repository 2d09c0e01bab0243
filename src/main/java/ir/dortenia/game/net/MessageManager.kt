package ir.dortenia.game.net

/**
 * Decides whether the server popup should be shown, based on its shown-policy
 * and the recorded impressions.
 */
class MessageManager(
    private val backend: MessagesBackend,
    private val impressions: MessageImpressions,
    private val todayEpochDay: () -> Long,
) {
    /** Returns the popup payload to display now, or null if none / policy blocks. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun popupToShow(versionCode: Int, store: String, osVersion: Int): PopupData? = try {
        val data = backend.fetchPopup(versionCode, store, osVersion)
        if (data == null) {
            null
        } else {
            // Impressions are keyed by the server message id, so a new id starts with a fresh
            // count and no last-shown day.
            val times = impressions.timesShown(data.id)
            val lastDay = impressions.lastShownEpochDay(data.id)
            if (shouldShowPopup(
                    data.frequency, data.frequencyN, times, lastDay, todayEpochDay(),
                )
            ) {
                data
            } else {
                null
            }
        }
    } catch (_: Throwable) {
        // Any failure, including fetch or store errors, hides the popup rather than propagating to
        // the caller.
        null // any error => no popup
    }

    /** Record that [id] was shown today. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun markShown(id: String) {
        try {
            // A failed write is swallowed, so the impression may go unrecorded and the popup can
            // show again.
            impressions.recordShown(id, todayEpochDay())
        } catch (_: Throwable) {
            // errors are ignored
        }
    }
}
