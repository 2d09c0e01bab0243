package ir.dortenia.game.net

import android.os.SystemClock
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The analytics emitter.
 *
 * Emitting is FIRE-AND-FORGET: `track()` launches its work onto [scope] and returns, so it never
 * blocks the caller.
 *
 * OFFLINE QUEUE: emitted events are appended to [AnalyticsQueue] and then flushed BATCHED
 * (<= [MAX_BATCH]) to [AnalyticsBackend.postAnalyticsBatch]. [BatchOutcome.Accepted] AND
 * [BatchOutcome.Rejected] both remove the batch (a 4xx would reject the same batch again and
 * wedge the drain behind it). Only [BatchOutcome.Retry] keeps the queue intact for the next
 * attempt.
 *
 * EVENT ENVELOPE: `{ event_id, event_name, device_id, session_id, ts, store_flavor, app_version,
 * contract_version, device_tier, locale, props }`. `device_id` comes from [deviceIdProvider];
 * the remaining metadata comes from [EventMeta].
 *
 * SESSION: the emitter OWNS `session_start`. A new session begins when none exists yet and when
 * the app returns to the foreground after more than [idleThresholdMs] in the background.
 * [sessionId] is IN-MEMORY only — a process kill resets it.
 *
 * CONCURRENCY: the lifecycle methods ([onForeground], [onBackground], [requestFlush]) and [track]
 * launch their body on [scope]; every suspending body runs under [mutex] and calls the PRIVATE
 * *Locked helpers, so two concurrent calls cannot both see "no session" and each start one.
 */
class Analytics(
    private val backend: AnalyticsBackend,
    private val queue: AnalyticsQueue,
    private val deviceIdProvider: suspend () -> String,
    private val meta: EventMeta,
    private val scope: CoroutineScope,
    private val wallClockMs: () -> Long = { System.currentTimeMillis() },
    // MONOTONIC clock for the background-duration measurement — a wall-clock (NTP/DST/timezone)
    // jump must neither fabricate nor drop a session rollover.
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    // Background duration longer than this starts a new session on return to foreground.
    private val idleThresholdMs: Long = DEFAULT_IDLE_THRESHOLD_MS,
    // Drop-warning sink.
    private val logWarn: (String) -> Unit = { Log.w(TAG, it) },
) {
    private val mutex = Mutex()

    // Session state; sessionId is only touched under [mutex].
    private var sessionId: String? = null
    @Volatile private var backgroundedAt: Long? = null

    // Lifecycle entry points; each launches its work on [scope]:
    fun onForeground() {
        // The clock readings are taken on the caller's thread before launching, so a delayed
        // coroutine still measures the background duration up to the actual return to foreground.
        val elapsed = elapsedMs()
        val wall = wallClockMs()
        scope.launch { foregroundNow(elapsed, wall) }
    }

    fun onBackground() {
        // Written outside the mutex, hence @Volatile; the later foregroundNow reads it under the
        // mutex and consumes it.
        backgroundedAt = elapsedMs()
        scope.launch { flushNow() } // best-effort flush on background
    }

    fun requestFlush() { scope.launch { flushNow() } }

    /**
     * Emit one event. FIRE-AND-FORGET: it launches onto [scope] and returns. [eventId] defaults
     * to a fresh UUID.
     */
    fun track(eventName: String, props: Map<String, Any?> = emptyMap(), eventId: String = newId()) {
        // The timestamp is taken at the call, not when the coroutine runs, so queued events keep
        // their real emission time.
        val ts = wallClockMs()
        scope.launch { emit(eventName, props, ts, eventId) }
    }

    // Mutex-bound bodies — every queue write in Analytics happens through these:
    internal suspend fun emit(eventName: String, props: Map<String, Any?>, ts: Long, eventId: String = newId()) = mutex.withLock {
        // An event tracked before any onForeground still gets a session, and its session_start is
        // queued ahead of it with the same timestamp.
        if (sessionId == null) startSessionLocked(ts)
        val sid = sessionId!!
        val deviceId = deviceIdProvider()
        val event = buildEvent(eventId, eventName, sid, ts, deviceId, props)
        queue.append(event)
        // Each emit tries one batch immediately; a Retry leaves everything queued for the next
        // flush.
        flushLocked()
    }

    internal suspend fun foregroundNow(elapsedNow: Long, wallNow: Long) = mutex.withLock {
        val bg = backgroundedAt
        // Monotonic background duration decides the session rollover. A NEGATIVE duration
        // (clock rebased below the stamp) is never a rollover.
        val crossesIdle = bg != null && elapsedNow - bg > idleThresholdMs
        val newSession = (sessionId == null || crossesIdle)
        if (newSession) startSessionLocked(wallNow)
        // The background stamp is consumed once the current clock has reached it.
        if (bg != null && bg <= elapsedNow) backgroundedAt = null
        flushLocked()
    }

    // MUST run under [mutex] — writes the sessionId field and queues the `session_start` event.
    private suspend fun startSessionLocked(wallNow: Long) {
        val sid = newId()
        sessionId = sid
        // Two fresh ids are drawn: one is the session id, the other the event id of the
        // session_start event itself.
        queue.append(sessionStartEvent(newId(), sid, wallNow, deviceIdProvider()))
    }

    // Takes [mutex]; flushLocked depletes the durable queue.
    internal suspend fun flushNow() = mutex.withLock { flushLocked() }

    private suspend fun flushLocked() {
        val snapshot = queue.snapshot()
        if (snapshot.isEmpty()) return
        // Only the oldest MAX_BATCH events go per flush; with 450 queued, one flush sends 200 and
        // leaves 250 for later calls.
        val batch = snapshot.take(MAX_BATCH)
        when (backend.postAnalyticsBatch(batchBody(batch))) {
            // Removal is by event id, so events appended after the snapshot stay queued.
            BatchOutcome.Accepted -> queue.remove(batch.map { it.eventId }.toSet())
            // A 4xx is a DETERMINISTIC reject of THIS batch: retrying the same batch next flush
            // would get the same answer FOREVER. It is dropped like a cleared batch; Retry is
            // TRANSIENT and keeps the queue intact for the next attempt.
            BatchOutcome.Rejected -> {
                // The event NAMES are logged so a contract mismatch shows WHICH events the
                // server refused. The names are PARSED FROM THE STORED event JSON; an
                // unparseable row is skipped instead of throwing.
                val rejectedNames = batch
                    .mapNotNull { event -> runCatching { JSONObject(event.json).optString("event_name") }.getOrNull() }
                    .filter { it.isNotEmpty() }.distinct().joinToString(",")
                logWarn("analytics batch REJECTED (4xx) — dropping ${batch.size} event(s) " +
                    "so the queue can drain. Event names in it: $rejectedNames")
                queue.remove(batch.map { it.eventId }.toSet())
            }
            // Nothing is removed, so the same batch is sent again on the next flush.
            BatchOutcome.Retry -> Unit
        }
    }

    private fun sessionStartEvent(eventId: String, sessionId: String, ts: Long, deviceId: String): PendingEvent =
        buildEvent(eventId, "session_start", sessionId, ts, deviceId, emptyMap())

    private fun buildEvent(
        eventId: String, eventName: String, sessionId: String, ts: Long, deviceId: String,
        props: Map<String, Any?>,
    ): PendingEvent {
        val propsJson = JSONObject()
        props.forEach { (k, v) ->
            when (v) {
                is String, is Boolean, is Int, is Long, is Short, is Double, is Float -> propsJson.put(k, v)
                else -> Unit // non-primitive values are dropped from the props bag.
            }
        }
        val envelope = JSONObject()
            .put("event_id", eventId)
            .put("event_name", eventName)
            .put("device_id", deviceId)
            .put("session_id", sessionId)
            .put("ts", ts)
            .put("store_flavor", meta.storeFlavor)
            .put("app_version", meta.appVersion)
            .put("contract_version", meta.contractVersion)
            .put("device_tier", meta.deviceTier)
            .put("locale", meta.locale)
            .put("props", propsJson)
        return PendingEvent(eventId, envelope.toString())
    }

    private fun batchBody(events: List<PendingEvent>): String {
        val arr = JSONArray()
        // Each stored row is re-parsed so the batch embeds objects rather than JSON strings; an
        // unparseable row throws here.
        events.forEach { arr.put(JSONObject(it.json)) }
        return JSONObject().put("events", arr).toString()
    }

    companion object {
        private const val TAG = "DorteniaAnalytics"
        const val MAX_BATCH = 200
        /**
         * 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
         */
        const val DEFAULT_IDLE_THRESHOLD_MS = 30L * 60 * 1000
    }
}
