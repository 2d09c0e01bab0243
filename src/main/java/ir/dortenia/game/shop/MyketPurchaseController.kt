package ir.dortenia.game.shop

import android.util.Log
import androidx.activity.ComponentActivity
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.Purchase
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Store controller backed by the Myket billing client. [ShopSku.storeProductId]
 * is used as the Myket product id.
 *
 * Settlement is delegated to [coordinator].
 */
class MyketPurchaseController(
    private val activity: ComponentActivity,
    private val coordinator: IapCoordinator,
) : PurchaseController {

    override val available: Boolean = true

    private val opMutex = Mutex()

    private var helper: IabHelper? = null
    private var setupDone = false
    private var awaitingPayment: CancellableContinuation<StoreFlowResult>? = null
    private val knownPurchases = mutableMapOf<String, Purchase>()

    private sealed interface StoreFlowResult {
        data class Purchased(val purchase: Purchase) : StoreFlowResult
        data object Cancelled : StoreFlowResult
        data object Failed : StoreFlowResult

        /** Result callback never arrived. */
        data object Dropped : StoreFlowResult
    }

    override suspend fun purchase(sku: ShopSku): PurchaseOutcome = withContext(Dispatchers.Main.immediate) {
        Log.i(TAG, "purchase() start: sku=${sku.skuId} storeProduct=${sku.storeProductId}")
        val flow = opMutex.withLock {
            if (!ensureSetupLocked()) {
                Log.w(TAG, "purchase() ABORTED — Myket billing service not available (Myket app not installed, or bind failed). No payment launched.")
                return@withContext PurchaseOutcome.Failed(FailReason.StoreUnavailable)
            }
            val result = launchStoreFlow(sku)
            if (result is StoreFlowResult.Purchased) {
                // Cached before the lock is released so consume() can pass Myket the original
                // Purchase without another query.
                knownPurchases[result.purchase.token] = result.purchase
            }
            result
        }
        when (flow) {
            is StoreFlowResult.Purchased -> coordinator.settleNewPurchase(sku.skuId, flow.purchase.token, ::consume)
            StoreFlowResult.Cancelled -> {
                Log.i(TAG, "purchase() cancelled by user")
                PurchaseOutcome.Cancelled
            }
            StoreFlowResult.Failed -> {
                Log.w(TAG, "purchase() store flow failed → StoreError")
                PurchaseOutcome.Failed(FailReason.StoreError)
            }
            StoreFlowResult.Dropped -> recoverDroppedPurchase(sku)
        }
    }

    override suspend fun consume(purchaseToken: String): Boolean = withContext(Dispatchers.Main.immediate) {
        // Bounded: a consume stuck behind a hung Myket call must not pin the
        // whole sweep. A skipped consume is retried by the pending pass once
        // the lock frees.
        val owner = lockOrNull(LOCK_WAIT_MS)
        if (owner == null) {
            Log.w(TAG, "consume() skipped — billing lock not free within ${LOCK_WAIT_MS}ms (operation in flight); retried by the pending pass")
            return@withContext false
        }
        try {
            if (!ensureSetupLocked()) return@withContext false
            consumeLocked(purchaseToken)
        } finally {
            opMutex.unlock(owner)
        }
    }

    override suspend fun ownedPurchases(): List<OwnedPurchase> = withContext(Dispatchers.Main.immediate) {
        // Bounded lock acquisition: if a billing operation is in flight, a
        // reconcile sweep must not queue behind it indefinitely.
        val owner = lockOrNull(LOCK_WAIT_MS)
        if (owner == null) {
            Log.w(TAG, "ownedPurchases() skipped — billing lock not free within ${LOCK_WAIT_MS}ms (operation in flight); reconcile retries later")
            return@withContext emptyList<OwnedPurchase>()
        }
        try {
            if (!ensureSetupLocked()) return@withContext emptyList()
            // Only purchases in state 0 are reported, and only those are cached for consume.
            val owned = queryOwnedLocked().filter { it.purchaseState == PURCHASE_STATE_PURCHASED }
            // Cache the raw purchases so a later consume() can hand Myket the
            // original purchase object.
            owned.forEach { knownPurchases[it.token] = it }
            owned.map { OwnedPurchase(skuId = it.sku, purchaseToken = it.token) }
        } finally {
            opMutex.unlock(owner)
        }
    }

    /**
     * Handles the dropped-callback case (see [StoreFlowResult.Dropped]).
     *
     * If a payment is still awaiting its result callback
     * [DROPPED_CALLBACK_GRACE_MS] after returning to the app, the billing
     * client is reset and the pending flow is resumed as dropped, so the
     * purchase recovers via owned purchases.
     */
    override suspend fun recoverInterruptedPayment() {
        withContext(Dispatchers.Main.immediate) {
            // Runs on the main dispatcher without opMutex, so it can act while purchase() holds
            // the lock and is suspended in launchStoreFlow.
            val pending = awaitingPayment ?: return@withContext
            delay(DROPPED_CALLBACK_GRACE_MS)
            // Identity and isActive are both checked after the grace delay because the real
            // callback, a cancellation or a newer payment may have replaced or finished this
            // continuation in the meantime; resuming then would resume twice or drop the wrong
            // flow.
            if (awaitingPayment == pending && pending.isActive) {
                awaitingPayment = null
                Log.w(TAG, "payment result callback never delivered ${DROPPED_CALLBACK_GRACE_MS}ms after returning to the app — resetting billing client and recovering via owned-purchases")
                // Drop the possibly broken billing connection before recovering.
                resetHelper()
                // Resumes purchase(), which then releases opMutex and takes the Dropped branch.
                pending.resume(StoreFlowResult.Dropped)
            }
        }
    }

    override fun dispose() {
        resetHelper()
    }

    /**
     * Drops the billing client so the next call re-binds a fresh one. Called
     * after op timeouts, failed setups and cancelled payment flows.
     */
    private fun resetHelper() {
        setupDone = false
        // The old helper is disposed, releasing its service connection, then dropped. A helper whose
        // setup never bound may throw on dispose.
        runCatching { helper?.dispose() }
        helper = null
    }

    /**
     * Waits up to [timeoutMs] for [opMutex]. Returns the owner token to
     * unlock with, or null if the lock was not acquired in time.
     */
    private suspend fun lockOrNull(timeoutMs: Long): Any? {
        val owner = Any()
        val locked = withTimeoutOrNull(timeoutMs) {
            opMutex.lock(owner)
            true
        }
        if (locked == true) return owner
        // A timeout can race with the lock being granted, so the lock may already be held under
        // this owner; release it so the mutex is not left locked with nobody to free it.
        if (opMutex.holdsLock(owner)) opMutex.unlock(owner)
        return null
    }

    /** Sets up the billing client if needed. Caller must hold [opMutex]. */
    private suspend fun ensureSetupLocked(): Boolean {
        // Both flags are checked because resetHelper clears them together, while a failed setup
        // leaves setupDone false with a helper that is then discarded.
        if (setupDone && helper != null) return true

        val iabHelper = helper ?: IabHelper(
            activity.applicationContext,
            "MYKET_PUBLIC_KEY_PLACEHOLDER",
        ).also { helper = it }

        Log.i(TAG, "connecting to Myket billing service…")
        // A startSetup that throws (e.g. Myket not installed) reads as "store
        // unavailable" instead of crashing. Bounded: the service may never
        // answer, and this call holds [opMutex]; on timeout the helper is reset.
        val success = withTimeoutOrNull(SETUP_TIMEOUT_MS) {
            suspendCancellableCoroutine<Boolean> { cont ->
                try {
                    iabHelper.startSetup(IabHelper.OnIabSetupFinishedListener { result ->
                        Log.i(TAG, "Myket billing setup result: success=${result.isSuccess} (${result})")
                        // isActive guards against a listener firing after the timeout cancelled
                        // the wait, or firing more than once.
                        if (cont.isActive) cont.resume(result.isSuccess)
                    })
                } catch (t: Throwable) {
                    Log.w(TAG, "Myket billing startSetup threw (Myket app likely not installed): ${t.javaClass.simpleName}: ${t.message}", t)
                    // A throw is mapped to false, so a missing Myket app ends as StoreUnavailable
                    // rather than a crash.
                    if (cont.isActive) cont.resume(false)
                }
            }
        }
        if (success == null) {
            Log.w(TAG, "Myket billing setup TIMED OUT after ${SETUP_TIMEOUT_MS}ms — service never answered")
        }
        // Anything but a confirmed success, including a timeout, resets the helper so the next
        // call starts a fresh bind.
        if (success == true) setupDone = true else resetHelper()
        return success == true
    }

    /** Launches one payment. Caller must hold [opMutex]. */
    private suspend fun launchStoreFlow(sku: ShopSku): StoreFlowResult = suspendCancellableCoroutine { cont ->
        Log.i(TAG, "launching Myket payment flow for ${sku.storeProductId}")
        awaitingPayment = cont
        cont.invokeOnCancellation {
            // Identity check so a later payment that already replaced awaitingPayment is not
            // cleared by this one's cancellation.
            if (awaitingPayment === cont) awaitingPayment = null
            // Myket proxies are not cancellable; abandon this helper
            // and re-bind a fresh one on the next operation.
            resetHelper()
        }
        try {
            (helper ?: error("Required value was null.")).launchPurchaseFlow(
                activity,
                sku.storeProductId,
                "inapp",
                IabHelper.OnIabPurchaseFinishedListener { result, info ->
                    if (awaitingPayment === cont) awaitingPayment = null
                    if (cont.isActive) {
                        when {
                            result.isSuccess && info != null -> cont.resume(StoreFlowResult.Purchased(info))
                            // Either code means the user backed out; every other non-success
                            // response, and a success without purchase info, counts as a failure.
                            result.response == RESPONSE_USER_CANCELLED_GOOGLE ||
                                result.response == RESPONSE_USER_CANCELLED_IAB -> cont.resume(StoreFlowResult.Cancelled)
                            else -> cont.resume(StoreFlowResult.Failed)
                        }
                    }
                },
                "",
            )
        } catch (t: Throwable) {
            Log.w(TAG, "Myket launchPurchaseFlow threw: ${t.javaClass.simpleName}: ${t.message}", t)
            if (awaitingPayment === cont) awaitingPayment = null
            if (cont.isActive) cont.resume(StoreFlowResult.Failed)
        }
    }

    /**
     * Recovery for [StoreFlowResult.Dropped]: re-query the store and settle
     * whatever is owned for this sku through the coordinator.
     *
     * Tried [RECOVERY_ATTEMPTS] times with a [RECOVERY_RETRY_DELAY_MS] pause
     * between attempts; if the store still reports nothing, the reconcile
     * sweep remains the final authority.
     */
    private suspend fun recoverDroppedPurchase(sku: ShopSku): PurchaseOutcome {
        // With 2 attempts and a 2,500 ms pause, the store is given about 2.5 s beyond the first
        // query, plus up to 15 s per query timeout.
        repeat(RECOVERY_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(RECOVERY_RETRY_DELAY_MS)
            // ownedPurchases() takes opMutex itself; this runs after purchase() released it. A
            // lock timeout there yields an empty list, which counts as a failed attempt.
            val owned = ownedPurchases()
            // Owned purchases carry the store sku, so the match is against storeProductId, while
            // settlement below uses the shop skuId.
            val match = owned.firstOrNull { it.skuId == sku.storeProductId }
            if (match != null) {
                Log.i(TAG, "dropped-callback recovery: found owned purchase for ${sku.storeProductId} → settling (server verify)")
                return coordinator.settleNewPurchase(sku.skuId, match.purchaseToken, ::consume)
            }
        }
        Log.w(
            TAG,
            "dropped-callback recovery: Myket reports nothing owned for ${sku.storeProductId} → " +
                "StoreError (a real payment is still healed by the reconcile sweep)",
        )
        return PurchaseOutcome.Failed(FailReason.StoreError)
    }

    /**
     * Consumes one purchase. Caller must hold [opMutex]. The called API is
     * never cancellable, so the whole op is bounded with a timeout and the
     * helper is reset on timeout.
     */
    private suspend fun consumeLocked(token: String): Boolean {
        // Myket consumes a Purchase object, not a token, so an uncached token is looked up in the
        // store first and cached for a retry.
        val purchase = knownPurchases[token] ?: queryOwnedLocked().firstOrNull { it.token == token }?.also {
            knownPurchases[token] = it
        } ?: return true // already gone — treat as consumed
        // The helper may have been reset by a concurrent recoverInterruptedPayment; returning
        // false lets the pending pass retry.
        val iabHelper = helper ?: return false
        val success = withTimeoutOrNull(OP_TIMEOUT_MS) {
            suspendCancellableCoroutine<Boolean> { cont ->
                try {
                    iabHelper.consumeAsync(
                        purchase,
                        IabHelper.OnConsumeFinishedListener { _, result ->
                            if (cont.isActive) cont.resume(result.isSuccess)
                        },
                    )
                } catch (t: Throwable) {
                    Log.w(TAG, "Myket consumeAsync threw: ${t.javaClass.simpleName}: ${t.message}", t)
                    if (cont.isActive) cont.resume(false)
                }
            }
        }
        if (success == null) {
            Log.w(TAG, "Myket consumeAsync TIMED OUT after ${OP_TIMEOUT_MS}ms — resetting billing client; retried by the pending pass")
            resetHelper()
        }
        // The cache entry is removed only on success, so a failed or timed-out consume keeps the
        // Purchase for the retry.
        return (success == true).also { if (it) knownPurchases.remove(token) }
    }

    /**
     * Queries owned items. Caller must hold [opMutex]. Bounded + reset on
     * timeout for the same reason as [consumeLocked] — reconcile depends on
     * this returning.
     */
    private suspend fun queryOwnedLocked(): List<Purchase> {
        val iabHelper = helper ?: return emptyList()
        // A timed-out query returns an empty list, so callers cannot tell "nothing owned" from
        // "store did not answer".
        return withTimeoutOrNull(OP_TIMEOUT_MS) {
            suspendCancellableCoroutine<List<Purchase>> { cont ->
                try {
                    iabHelper.queryInventoryAsync(
                        IabHelper.QueryInventoryFinishedListener { result, inventory ->
                            if (cont.isActive) {
                                val owned = if (result.isSuccess && inventory != null) inventory.allPurchases else emptyList()
                                Log.i(TAG, "queryInventory result: success=${result.isSuccess} ownedCount=${owned.size}")
                                cont.resume(owned)
                            }
                        },
                    )
                } catch (t: Throwable) {
                    Log.w(TAG, "Myket queryInventoryAsync threw: ${t.javaClass.simpleName}: ${t.message}", t)
                    if (cont.isActive) cont.resume(emptyList())
                }
            }
        }.also {
            if (it == null) {
                Log.w(TAG, "Myket queryInventory TIMED OUT after ${OP_TIMEOUT_MS}ms — resetting billing client; retried on the next sweep")
                resetHelper()
            }
        }.orEmpty()
    }

    private companion object {
        const val TAG = "DorteniaIap"
        const val RESPONSE_USER_CANCELLED_GOOGLE = 1
        const val RESPONSE_USER_CANCELLED_IAB = -1005
        const val PURCHASE_STATE_PURCHASED = 0

        /**
         * Wait-in grace before a still-pending payment is treated as a dropped
         * callback in [MyketPurchaseController.recoverInterruptedPayment], so
         * the real success/cancel/fail callback has time to land first.
         */
        const val DROPPED_CALLBACK_GRACE_MS = 4_000L

        // The Myket billing calls below are never cancellable and have no
        // timeout of their own. Without an explicit bound a single Myket op
        // that is never answered suspends forever while HOLDING our mutex.
        // A timed-out op resets the helper.
        const val SETUP_TIMEOUT_MS = 15_000L   // startSetup
        const val OP_TIMEOUT_MS = 15_000L      // consume / queryInventory

        // Dropped-callback recovery; see recoverDroppedPurchase.
        const val RECOVERY_ATTEMPTS = 2
        const val RECOVERY_RETRY_DELAY_MS = 2_500L

        // How long an op waits for an in-flight billing call before SKIPPING
        // instead of queueing. A skipped op still self-heals (consume →
        // retried by the pending pass; reconcile → retried on the next sweep).
        const val LOCK_WAIT_MS = 20_000L
    }
}
