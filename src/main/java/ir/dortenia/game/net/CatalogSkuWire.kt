package ir.dortenia.game.net

/** One row of the storefront catalog. */
data class CatalogSkuWire(
    val skuId: String,
    val coinAmount: Int,
    val priceToman: Long,
    val badge: String?,
    val storeProductIds: Map<String, String>,
    /** Defaults to consumable when not given. */
    val kind: String = "consumable",
    /** Optional id granted by this SKU; null when absent. */
    val entitlement: String? = null,
)
