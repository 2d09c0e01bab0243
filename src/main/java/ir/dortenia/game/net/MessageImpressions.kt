package ir.dortenia.game.net

/** Per-message impression store. [id] is the server message id. */
interface MessageImpressions {
    /**
     * Day is an epoch day count, compared against today's.
     */
    suspend fun lastShownEpochDay(id: String): Long
    suspend fun timesShown(id: String): Int
    suspend fun recordShown(id: String, todayEpochDay: Long)
}
