package ir.dortenia.game.net

/**
 * Storage for analytics events waiting to be flushed to the backend.
 */
interface AnalyticsQueue {
    /** Append a single event. */
    suspend fun append(event: PendingEvent)

    /** Snapshot of every pending event. */
    suspend fun snapshot(): List<PendingEvent>

    /** Remove specific events by id. */
    suspend fun remove(eventIds: Set<String>)
}
