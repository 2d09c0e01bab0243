/*
 * Tests the analytics queue's outcome for each kind of server answer. Two Analytics instances
 * share one on-disk queue and one device session: one posts to a bare HTTP server whose status the
 * test sets, the other to the backend stub. A 503 or 429 leaves an event queued for retry, a later
 * flush through the stub delivers it with its name, device id and props, and a 400 drops the event
 * without sending it anywhere.
 */
package ir.dortenia.game.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun batchesAreAcceptedDroppedOnA4xxAndKeptForRetry() = runBlocking {
        val stub = BackendStub.start()
        // A server that answers every request with [status] and no body.
        var status = 503
        // Port 0 picks any free port; a length of -1 sends the headers with no body.
        val flaky = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
            start()
        }
        val sessions = SessionStore(context)
        val queue = AnalyticsQueueStore(context)
        // The URL property is set just before each session is built and registered, so each
        // Analytics talks to its own server while both share the queue.
        fun analytics(url: String): Analytics {
            System.setProperty("dortenia.backend.url", url)
            val session = BackendSession(sessions, "0.1.13", "myket")
            runBlocking { session.ensureRegistered() }
            val meta = EventMeta("myket", "0.1.13", 1, "mid", "fa-IR")
            return Analytics(session, queue, { sessions.deviceId() }, meta, CoroutineScope(Dispatchers.IO))
        }
        val live = analytics(stub.baseUrl)
        val down = analytics("http://127.0.0.1:${flaky.address.port}")
        // Lists the event ids that are still waiting in the queue.
        val queued = { runBlocking { queue.snapshot().map { it.eventId } } }
        val received = { id: String -> stub.analyticsEvents().filter { it.getString("event_id") == id } }
        val kept = "e-" + UUID.randomUUID()
        val dropped = "e-" + UUID.randomUUID()

        // The server answers 503, so the event stays queued.
        down.emit("game_start", mapOf("shape" to "classic"), 1L, kept)
        assertTrue(kept in queued())
        status = 429
        // A 429 is kept as well.
        down.flushNow()
        assertTrue(kept in queued())

        // Flushing through the stub sends the shared queue, including the event the other instance
        // queued.
        live.flushNow()
        assertFalse(kept in queued())
        val event = received(kept).single()
        assertEquals("game_start", event.getString("event_name"))
        assertEquals(sessions.deviceId(), event.getString("device_id"))
        assertEquals("classic", event.getJSONObject("props").getString("shape"))

        status = 400
        // After a 400 the event leaves the queue and never reaches the stub.
        down.emit("game_over", emptyMap(), 2L, dropped)
        assertFalse(dropped in queued())
        assertTrue(received(dropped).isEmpty())
        flaky.stop(0)
        stub.stop()
    }
}
