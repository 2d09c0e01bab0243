package ir.dortenia.game.shop

import ir.dortenia.game.net.IapVerifyOutcome
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Self-healing owned-purchase settlement.
 *
 * A purchase is kept in the pending store until it is settled, and a valid
 * purchase is never consumed before the server confirms credit —
 *   - verify succeeds → consume (consumables only)
 *   - verify transient error → keep the token for the next reconcile, return Pending
 *   - verify rejected → drop the token, return Failed (never consume)
 */
class IapCoordinator(
    private val backend: IapBackend,
    private val pending: PendingPurchaseStore,
    /** Store identifier sent to the backend with each verification. */
    private val storeWire: String,
) {
    /** Serializes purchase settlement. */
    private val mutex = Mutex()

    /** Serializes reconcile passes; separate from [mutex], which the calls inside a pass take. */
    private val reconcileMutex = Mutex()

    /**
     * A fresh purchase from the billing purchase-update receiver:
     * record it as pending, then server-verify, then consume.
     *
     * [consume] consumes the purchase with the store and returns true if it succeeded.
     */
    suspend fun settleNewPurchase(
        skuId: String,
        purchaseToken: String,
        consume: suspend (token: String) -> Boolean,
    ): PurchaseOutcome = mutex.withLock {
        // Recorded before the backend call, so a crash or transient error during verification
        // leaves the token for the next retry.
        pending.upsert(PendingPurchase(skuId, purchaseToken, PendingStage.Verify))
        settle(skuId, purchaseToken, consume)
    }

    /** Re-settle every durable purchase (unverified / awaiting-consume). */
    suspend fun retryPending(consume: suspend (token: String) -> Boolean, onGranted: suspend (Int) -> Unit) = mutex.withLock {
        for (p in pending.all()) {
            when (p.stage) {
                // Credit was already confirmed before this stage was written, so only the consume
                // is repeated; a failed consume keeps the row.
                PendingStage.Consume -> if (consume(p.purchaseToken)) pending.remove(p.purchaseToken)
                PendingStage.Verify -> {
                    val out = settle(p.skuId, p.purchaseToken, consume)
                    if (out is PurchaseOutcome.Granted && !out.alreadyGranted) onGranted(out.coins)
                }
            }
        }
    }

    /**
     * Reconciliation: retry all durable pending first, then settle every purchase
     * reported by [ownedPurchases], which queries the store.
     */
    suspend fun reconcile(
        ownedPurchases: suspend () -> List<OwnedPurchase>,
        consume: suspend (token: String) -> Boolean,
        onGranted: suspend (Int) -> Unit,
    ) = reconcileMutex.withLock {
        // Durable pending goes first, so tokens recorded earlier are retried even when the store
        // query below fails or omits them.
        retryPending(consume, onGranted)
        for (o in ownedPurchases()) {
            val out = settleNewPurchase(o.skuId, o.purchaseToken, consume)
            // Reported purchases still in the pending store are settled again, so the backend can
            // answer "already_granted"; only a first grant reaches onGranted.
            if (out is PurchaseOutcome.Granted && !out.alreadyGranted) onGranted(out.coins)
        }
    }

    private suspend fun settle(
        skuId: String,
        purchaseToken: String,
        consume: suspend (token: String) -> Boolean,
    ): PurchaseOutcome {
        // A null result means no verdict was reached; the token stays at the Verify stage.
        val verified = backend.verifyPurchase(storeWire, skuId, purchaseToken)
            ?: return PurchaseOutcome.PendingVerification // transient — retry next reconcile
        when (verified.status) {
            "granted", "already_granted" -> Unit
            "rejected" -> {
                // Removing the token stops later reconciles from sending it back to the backend.
                pending.remove(purchaseToken) // never consume a rejected purchase
                return PurchaseOutcome.Failed(FailReason.Rejected)
            }
            else -> return PurchaseOutcome.PendingVerification
        }
        // Non-consumable: never consumed; the token is dropped once verified.
        if (!verified.consumable) {
            // The Granted result is still returned, even with the token removed, so the
            // entitlement is passed back to the caller.
            pending.remove(purchaseToken)
            return PurchaseOutcome.Granted(
                verified.coinsGranted, verified.status == "already_granted", verified.entitlement,
            )
        }
        // Consumable: record the Consume stage first so a failed consume is retried.
        pending.upsert(PendingPurchase(skuId, purchaseToken, PendingStage.Consume))
        // Until this call returns, the Consume row keeps the token, so an interrupted consume is
        // repeated without verifying again.
        val consumed = consume(purchaseToken)
        if (consumed) pending.remove(purchaseToken) // else stays for next reconcile
        return PurchaseOutcome.Granted(
            coins = verified.coinsGranted,
            alreadyGranted = verified.status == "already_granted",
            entitlement = verified.entitlement,
        )
    }
}
