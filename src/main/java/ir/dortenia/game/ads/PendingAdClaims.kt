package ir.dortenia.game.ads

/**
 * Remembers ad rewards claimed with the server but not yet credited locally,
 * keyed by their idempotency key.
 */
interface PendingAdClaims {
    /** Every claim awaiting a credit. */
    suspend fun all(): Set<String>

    /**
     * Stored before the local credit, so an interrupted credit can be retried with the same key.
     */
    suspend fun add(idempotencyKey: String)

    suspend fun remove(idempotencyKey: String)
}
