package ir.dortenia.game.ads

import android.app.Application
import android.os.SystemClock
import android.util.Log
import ir.tapsell.sdk.Tapsell
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single shared Tapsell SDK initialization. Idempotent, and a no-op (returns false) when no `appKey`
 * is configured.
 */
internal object TapsellSdk {
    private const val TAG = "DorteniaAds"

    /** Window after initialization, in ms, during which ad requests are held back. */
    private const val INIT_SETTLE_MS = 1_500L

    /** The Tapsell app key passed to `Tapsell.initialize`. */
    val appKey get() = "YOUR_TAPSELL_APP_KEY"

    @Volatile private var initAtMs = 0L
    private val initialized = AtomicBoolean(false)

    /** True while the settle window after initialization is still open. */
    val settling get() = settleRemainingMs > 0

    /** Milliseconds left in the settle window (0 once it has passed or before initialization). */
    val settleRemainingMs: Long
        get() {
            if (initAtMs == 0L) return 0L
            // Example: initialized at 10,000 ms and now 10,600 ms gives 1,500 − 600 = 900 ms left.
            // After 1,500 ms it clamps to 0.
            return (INIT_SETTLE_MS - (SystemClock.elapsedRealtime() - initAtMs)).coerceAtLeast(0L)
        }

    /**
     * Idempotently initializes Tapsell. Returns false when no `appKey` is configured, when [app] is null
     * on the first call, or when initialization failed.
     */
    fun ensureInitialized(app: Application?): Boolean {
        if (appKey.isBlank()) return false
        // Only the caller that flips the flag runs initialization. Concurrent callers skip
        // straight to the return.
        if (initialized.compareAndSet(false, true)) {
            val a = app ?: run {
                // Unset so a later call that supplies an Application can still initialize.
                initialized.set(false)
                return false
            }
            initAtMs = SystemClock.elapsedRealtime()  // stamp before initialize so the settle window covers it
            try {
                Tapsell.initialize(a, appKey)
            } catch (t: Throwable) {
                // Both the flag and the timestamp are reset, so a later call retries and
                // settleRemainingMs goes back to 0.
                initialized.set(false)
                initAtMs = 0L
                Log.w(TAG, "Tapsell initialize failed", t)
            }
        }
        // Reflects the flag at this moment. It is false after a failed initialize and true for
        // callers arriving while the first call is still inside initialize.
        return initialized.get()
    }
}
