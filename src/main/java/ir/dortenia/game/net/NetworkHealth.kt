package ir.dortenia.game.net

import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide failure counters. Plain atomics, no IO — safe to touch from any thread.
 */
object NetworkHealth {
    /**
     * The two counters are independent; drain resets each separately, so a failure recorded
     * between the two resets lands in the next snapshot instead of being lost.
     */
    private val transportCount = AtomicInteger(0)
    private val serverCount = AtomicInteger(0)

    /** Counts a request that never got a usable response. */
    fun recordTransportFailure() {
        transportCount.incrementAndGet()
    }

    /** Counts a server response that wasn't usable. */
    fun recordServerFailure() {
        serverCount.incrementAndGet()
    }

    /** Returns the counts since the last drain and resets them. */
    fun drain(): NetworkFailureSnapshot =
        NetworkFailureSnapshot(
            transportFailures = transportCount.getAndSet(0),
            serverFailures = serverCount.getAndSet(0),
        )
}
