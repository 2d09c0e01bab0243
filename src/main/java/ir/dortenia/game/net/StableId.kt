package ir.dortenia.game.net

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persistent, idempotently-minted identifier.
 *
 * The caller supplies primitives over the same underlying store:
 *  - [read]  returns the currently-stored value, or null if absent.
 *  - [writeIfAbsent] stores the given value only if nothing is stored yet,
 *     returning the value that is stored after the call, or null to keep the
 *     freshly minted one.
 *  - [mint]  generates a fresh identifier.
 *
 * Concurrency: the read -> mint -> writeIfAbsent sequence is guarded by
 * a [Mutex], so two concurrent first-callers can never mint two different
 * values. Once resolved, the value is memoized in memory.
 */
class StableId(
    private val read: suspend () -> String?,
    private val writeIfAbsent: suspend (String) -> String?,
    private val mint: () -> String,
) {
    /**
     * Volatile so a value set inside the lock is seen by the lock-free fast path in other
     * coroutines and threads.
     */
    @Volatile private var cached: String? = null
    /**
     * Mutex rather than synchronized: the guarded section calls suspend functions.
     */
    private val mutex = Mutex()

    /**
     * Never returns null; a missing stored value leads to minting one.
     */
    suspend fun get(): String {
        // 1) Fast path: already memoized — no lock, no store read.
        cached?.let { return it }

        // 2) Fast path: a value was already persisted — adopt it.
        read()?.let { existing ->
            cached = existing
            // This adoption happens outside the lock, so two callers may both write the same
            // persisted value to the cache, which is harmless.
            return existing
        }

        // 3) Slow path: nothing anywhere — mint exactly one under the lock.
        return mutex.withLock {
            // Re-check inside the lock: another coroutine may have minted while
            // we were waiting.
            cached?.let { return@withLock it }
            read()?.let { existing ->
                cached = existing
                return@withLock existing
            }

            // Reached only when both the cache and the store were empty under the lock.
            val fresh = mint()
            // If the slot was filled first, adopt the stored value instead
            // of our fresh one so the id stays idempotent.
            val stored = writeIfAbsent(fresh) ?: fresh
            // Cache only after the write returns, so a failing write leaves nothing memoized and
            // the next call retries.
            cached = stored
            stored
        }
    }
}
