/*
 * One shop offer with its coins and store product, plus an optional price, badge and entitlement.
 */
package ir.dortenia.game.shop

data class ShopSku(
    val skuId: String,
    val coins: Int,
    val priceToman: Long?,
    val badge: ShopBadge?,
    val storeProductId: String,
    val entitlement: String? = null,
)
