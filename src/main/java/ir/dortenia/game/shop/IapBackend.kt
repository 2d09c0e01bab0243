package ir.dortenia.game.shop

import ir.dortenia.game.net.CatalogSkuWire
import ir.dortenia.game.net.IapVerifyOutcome

/** The slice of the backend the store needs.
 *
 *  [fetchCatalog] returns the backend's SKU catalog, or `null` when none is
 *  available. [CatalogRepository] turns `null` into [FallbackCatalog]. */
interface IapBackend {
    /** Asks the backend to verify a purchase token for [skuId] at [store]. */
    suspend fun verifyPurchase(
        store: String,
        skuId: String,
        purchaseToken: String,
    ): IapVerifyOutcome?

    /**
     * Null or empty both mean no usable catalog; neither is cached.
     */
    suspend fun fetchCatalog(): List<CatalogSkuWire>?
}
