package ir.dortenia.game.shop

/** Store-specific purchase handling used by the shop. */
interface PurchaseController {
    /**
     * Callers check this before starting a purchase flow.
     */
    val available: Boolean

    /** Whether this controller runs simulated payments instead of the real store; false by default. */
    val simulated: Boolean get() = false

    /** Start the store purchase flow for [sku]. */
    suspend fun purchase(sku: ShopSku): PurchaseOutcome

    /** Consume [purchaseToken] through the store. Returns whether the store accepted it. */
    suspend fun consume(purchaseToken: String): Boolean

    /** Purchases the store already considers owned. Empty by default. */
    suspend fun ownedPurchases(): List<OwnedPurchase> = emptyList()

    /** Settle payments interrupted earlier. No-op by default. */
    suspend fun recoverInterruptedPayment() = Unit

    /**
     * No-op by default; implementations override it to release store resources.
     */
    fun dispose() {}
}
