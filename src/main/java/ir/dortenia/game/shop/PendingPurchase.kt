package ir.dortenia.game.shop

/**
 * A purchase persisted until it is settled, keyed by `purchaseToken`. `stage` records
 * whether verification or consumption is still pending.
 */
data class PendingPurchase(
    val skuId: String,
    val purchaseToken: String,
    val stage: PendingStage,
)
