package ir.dortenia.game.shop

/** Placeholder controller: the store is unavailable and every purchase
 *  reports [PurchaseOutcome.ComingSoon]. */
object NoOpPurchaseController : PurchaseController {
    /**
     * Reports the store as unavailable; consume still returns true.
     */
    override val available = false
    override suspend fun purchase(sku: ShopSku): PurchaseOutcome = PurchaseOutcome.ComingSoon

    override suspend fun consume(purchaseToken: String): Boolean = true
}
