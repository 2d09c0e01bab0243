/*
 * Runs the backend session against a fresh stub for each test while the on-disk session and
 * wallet-sync stores carry over between tests. The tests read the stub's request log to check the
 * order of retries: refresh after a 401, then register again once the refresh is refused, while
 * keeping the same player id. Wallet sync pushes local coin changes, adopts server grants, and
 * resends a push whose answer was lost under the same key without it being applied twice. Bug
 * reports reach the stub with the player id and fail when nothing is listening.
 */
package ir.dortenia.game.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.App
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/** Registration, tokens, wallet sync and bug reports against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendSessionTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var stub: BackendStub
    private lateinit var store: SessionStore

    /**
     * The backend URL goes through a system property, set right before each session is built.
     */
    private fun session(url: String = stub.baseUrl): BackendSession {
        System.setProperty("dortenia.backend.url", url)
        return BackendSession(store, "0.1.13", "myket")
    }

    @Before fun start() {
        stub = BackendStub.start()
        // The session store reads the app's storage, so a token from an earlier test may still be
        // there.
        store = SessionStore(context)
    }

    @After fun stop() = stub.stop()

    @Test
    fun registersRefreshesOn401AndRegistersAgainAsTheSamePlayer() = runBlocking {
        val session = session()
        assertTrue(session.ensureRegistered())
        // A token left by an earlier test's server is refused here and replaced by a registration.
        assertEquals(BackendStub.NEW_WALLET_COINS, session.getWallet()!!.balance)
        val player = store.playerId()
        // The stub's wallet for this device carries the same player id the store saved.
        assertEquals(stub.wallet(store.deviceId())!!.playerId, player)

        stub.expireAccessTokens()
        var seen = stub.requests().size
        assertNotNull(session.getWallet())
        assertEquals(
            listOf("GET /v1/sync/wallet 401", "POST /v1/auth/refresh 200", "GET /v1/sync/wallet 200"),
            stub.requests().drop(seen),
        )

        stub.expireAccessTokens()
        stub.revokeRefreshTokens()
        seen = stub.requests().size
        assertNotNull(session.getWallet())
        assertEquals(
            listOf(
                "GET /v1/sync/wallet 401", "POST /v1/auth/refresh 401",
                "POST /v1/auth/device/register 200", "GET /v1/sync/wallet 200",
            ),
            stub.requests().drop(seen),
        )
        // Registering again keeps the same player id.
        assertEquals(player, store.playerId())
    }

    @Test
    fun walletSyncPushesLocalCoinsAdoptsServerGrantsAndReplaysALostAnswerOnce() = runBlocking {
        val session = session()
        var loseAnswer = false
        // The server applies the push but its answer never arrives, as on a dropped connection.
        val backend = object : WalletBackend by session {
            override suspend fun postWalletSync(baseSeq: Int, earnedDelta: Long, spentDelta: Long, idempotencyKey: String) =
                session.postWalletSync(baseSeq, earnedDelta, spentDelta, idempotencyKey)
                    .takeUnless { loseAnswer.also { loseAnswer = false } }
        }
        // The sync baseline starts from the welcome grant.
        val syncStore = WalletSyncStore(context, App.WELCOME_GRANT_COINS)
        var local = syncStore.baseline()
        val sync = WalletSync(backend, syncStore, { store.deviceId() }, CoroutineScope(Dispatchers.IO))
        sync.balanceProvider = { local }
        sync.onAdopt = { local = it }
        // Reads the server balance for this device straight from the stub.
        val server = { stub.wallet(runBlocking { store.deviceId() })!!.balance }

        // The sync state outlives earlier tests; the first passes bring device and server level.
        while (sync.syncNow()) Unit
        val start = server()
        assertEquals(start, local)

        local += 50
        // Pushes the 50 coins earned locally.
        assertFalse(sync.syncNow())
        assertEquals(start + 50, server())

        assertTrue(session.claimAdReward("ad-" + UUID.randomUUID())!!.granted)
        sync.syncNow()
        // The server-side ad reward is adopted locally: start + 50 becomes start + 70, so the
        // grant is 20 coins.
        assertEquals(start + 70, local)

        loseAnswer = true
        local -= 30
        sync.syncNow()
        // The server applied the spend of 30 even though its answer was lost.
        assertEquals(start + 40, server())
        // The kept delta goes again under the same key and is not applied twice.
        sync.syncNow()
        assertEquals(start + 40, server())
        assertEquals(start + 40, local)
    }

    @Test
    fun sendsABugReportAndFailsWhileOffline() = runBlocking {
        val body = bugReportBody("تخته قفل شد", ReportDiagnostics(16, "myket", 35, "15", "Google Pixel 8", "fa-IR"))
        assertTrue(session().submitReport(body))
        val report = stub.reports().single()
        assertEquals("تخته قفل شد", report.getString("message"))
        assertEquals("Google Pixel 8", report.getString("deviceModel"))
        assertEquals(store.playerId(), report.getString("playerId"))

        // Starting and stopping a stub gives a URL with nothing listening.
        val offline = BackendStub.start().apply { stop() }
        assertFalse(session(offline.baseUrl).submitReport(body))
    }
}
