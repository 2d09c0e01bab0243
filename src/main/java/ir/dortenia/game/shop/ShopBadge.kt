/*
 * Pairs each badge with its wire string; fromWire returns null for a null or unmatched string.
 */
package ir.dortenia.game.shop

enum class ShopBadge(val wire: String) {
    Popular("popular"), BestValue("best_value"), FirstPurchase("first_purchase");
    companion object { fun fromWire(wire: String?): ShopBadge? = entries.firstOrNull { it.wire == wire } }
}
