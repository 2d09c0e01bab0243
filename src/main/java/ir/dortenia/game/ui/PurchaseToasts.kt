/*
 * Maps each purchase outcome to one of six caller-supplied strings for a toast. A granted purchase
 * maps to null, so no toast is shown, and a failed one is split by its fail reason into three
 * separate lines.
 */
package ir.dortenia.game.ui

import ir.dortenia.game.shop.FailReason
import ir.dortenia.game.shop.PurchaseOutcome

/** The player-facing line for each purchase outcome (null = no toast warranted). */
internal data class PurchaseToasts(
    val comingSoon: String,
    val pending: String,
    val cancelled: String,
    val storeUnavailable: String,
    val failed: String,
    val rejected: String,
) {
    /**
     * Both whens are used as expressions, so they must cover every outcome and reason to compile.
     */
    fun textFor(outcome: PurchaseOutcome): String? = when (outcome) {
        is PurchaseOutcome.Granted -> null
        PurchaseOutcome.ComingSoon -> comingSoon
        PurchaseOutcome.PendingVerification -> pending
        PurchaseOutcome.Cancelled -> cancelled
        is PurchaseOutcome.Failed -> when (outcome.reason) {
            FailReason.StoreUnavailable -> storeUnavailable
            FailReason.StoreError -> failed
            FailReason.Rejected -> rejected
        }
    }
}
