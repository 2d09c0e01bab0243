package ir.dortenia.game.net

/** Outcome of a purchase verification, granted balance included. */
data class IapVerifyOutcome(
    val status: String,
    val skuId: String,
    val coinsGranted: Int,
    val firstPurchase: Boolean,
    val consumable: Boolean = true,
    val entitlement: String? = null,
)
