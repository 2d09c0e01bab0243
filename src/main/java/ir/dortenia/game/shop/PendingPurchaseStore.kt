package ir.dortenia.game.shop

/** Persists purchases that are still pending, keyed by purchase token. */
interface PendingPurchaseStore {
    suspend fun all(): List<PendingPurchase>
    /**
     * Replaces any entry with the same purchase token.
     */
    suspend fun upsert(purchase: PendingPurchase)
    suspend fun remove(purchaseToken: String)
}
