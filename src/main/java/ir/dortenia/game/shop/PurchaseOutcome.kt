package ir.dortenia.game.shop

/** The result of a purchase attempt. */
sealed interface PurchaseOutcome {
    /** Coins credited; [alreadyGranted] marks a grant that had already been made. */
    data class Granted(
        val coins: Int,
        val alreadyGranted: Boolean,
        val entitlement: String? = null,
    ) : PurchaseOutcome
    /**
     * The attempt ended without a grant or a failure reason, so no coins were credited.
     */
    data object Cancelled : PurchaseOutcome
    /** The purchase is still awaiting verification. */
    data object PendingVerification : PurchaseOutcome
    data object ComingSoon : PurchaseOutcome
    /**
     * The attempt did not complete, and [reason] carries the cause for the caller to act on.
     */
    data class Failed(val reason: FailReason) : PurchaseOutcome
}
