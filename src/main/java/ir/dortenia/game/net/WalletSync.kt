package ir.dortenia.game.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Client-authoritative wallet sync, delta-only.
 *
 * The client stores a baseline (server balance, syncSeq). The unsynced
 * portion is derived as `localBalance - serverBalance`; a non-zero diff is split into
 * earned/spent and sent as one keyed delta. The server returns the new balance + assigned syncSeq.
 *
 * Syncs run in the injected coroutine [scope] and are serialized by a [Mutex].
 */
class WalletSync(
    private val session: WalletBackend,
    private val store: SyncStateStore,
    private val deviceIdProvider: suspend () -> String,
    private val scope: CoroutineScope,
) {
    /** Current local gold balance. */
    var balanceProvider: (() -> Long)? = null

    /**
     * Receives the adopted balance (server balance plus any local change made during the sync,
     * clamped non-negative) so the local display converges with the server.
     */
    var onAdopt: (suspend (Long) -> Unit)? = null

    private var debounceJob: Job? = null
    private val mutex = Mutex()

    /** Async sync: never blocks the caller; failures are swallowed. */
    fun requestSync() {
        // A true result means the balance moved during the sync, so this re-queues until a pass
        // finishes with no drift.
        scope.launch { runCatching { if (syncNow()) requestSync() } }
    }

    /** Cancels any pending debounced sync and schedules a new one after [delayMs]. */
    fun requestSyncDebounced(delayMs: Long = 1500L) {
        debounceJob?.cancel()
        // Cancelling the previous job means a burst of calls produces only one sync, delayMs after
        // the last call.
        debounceJob = scope.launch { delay(delayMs); runCatching { if (syncNow()) requestSync() } }
    }

    /**
     * Sends the pending delta to the server and rebases the local baseline.
     * Returns true if the local balance changed while syncing, so another sync is needed.
     */
    suspend fun syncNow(): Boolean = mutex.withLock {
        // Returning false here stops the requestSync loop from retrying until something requests a
        // sync again.
        if (!session.ensureRegistered()) return false

        // Prefer the persisted in-flight network identity; only build a new one from the
        // baseline if there is no inflight. This keeps (syncSeq,key) stable across retries
        // even when the local balance changed while offline.
        val inflight = store.inflight() ?: run {
            val local = balanceProvider?.invoke() ?: return false
            val server = store.baseline()
            // For example, local 150 with server 120 sends earned=30, spent=0. Local 90 sends
            // earned=0, spent=30.
            val diff = local - server
            if (diff == 0L) {
                // Nothing to send, but adopt the current server balance so local converges.
                // The snapshot is taken before adoption so changes made while awaiting are
                // preserved via the drift correction.
                val w = session.getWallet() ?: return false
                store.setBaseline(w.balance, w.syncSeq)
                val localAfter = balanceProvider?.invoke() ?: local
                val drift = localAfter - local
                // Drift can be negative enough to push the sum below zero, which is why the value
                // is clamped.
                onAdopt?.invoke(maxOf(w.balance + drift, 0L))
                return drift != 0L
            }
            store.promoteToInflight(
                earned = maxOf(diff, 0L),
                spent = maxOf(-diff, 0L),
                localAtSnapshot = local,
                keyPrefix = deviceIdProvider(),
            )
        }

        val r = session.postWalletSync(store.lastSeq(), inflight.earned, inflight.spent, inflight.key)
            ?: return false   // inflight retained; retried on next sync

        // Recorded before onAdopt, so the server result persists even if onAdopt throws.
        store.confirm(r.balance, r.syncSeq)
        // Rebase local display to the server's balance, then add back any gold earned/spent
        // while the request was in flight so a concurrent increment is never lost.
        val clientNow = balanceProvider?.invoke() ?: r.balance
        // The snapshot may come from an earlier, failed attempt, so drift also covers changes made
        // while offline. For example, with a snapshot of 100, server 120 and local now 130, the
        // adopted balance is 150 and another sync follows.
        val drift = clientNow - inflight.localAtSnapshot
        onAdopt?.invoke(maxOf(r.balance + drift, 0L))
        return drift != 0L
    }
}
