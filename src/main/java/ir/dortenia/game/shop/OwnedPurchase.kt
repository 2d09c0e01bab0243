/*
 * Holds a SKU id and purchase token; equality compares both fields.
 */
package ir.dortenia.game.shop

data class OwnedPurchase(
    val skuId: String,
    val purchaseToken: String,
)
