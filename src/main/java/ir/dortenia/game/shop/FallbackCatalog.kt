package ir.dortenia.game.shop

/**
 * Used when [CatalogRepository] gets no usable catalog from the backend.
 * Carries no price and uses [ShopSku.skuId] as the store product id.
 */
object FallbackCatalog {
    /**
     * Every entry has a null price and storeProductId equal to skuId.
     */
    val skus: List<ShopSku> = listOf(
        ShopSku(skuId = "coins_pack_1", coins = 300, priceToman = null, badge = null, storeProductId = "coins_pack_1"),
        ShopSku(skuId = "coins_pack_2", coins = 1_000, priceToman = null, badge = ShopBadge.Popular, storeProductId = "coins_pack_2"),
        ShopSku(skuId = "coins_pack_3", coins = 3_000, priceToman = null, badge = ShopBadge.BestValue, storeProductId = "coins_pack_3"),
    )
}
