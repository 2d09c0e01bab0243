package ir.dortenia.game.ads

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.net.BackendSession
import ir.dortenia.game.net.SessionStore
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/**
 * Runs with a plain Application, so none of the game's App start-up takes part.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdCoinRewardsTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /** Runs [block] off the main thread while the main looper delivers the ad SDK's callbacks. */
    private fun <T> withMainLooper(block: suspend () -> T): T {
        // Runs on the IO dispatcher, leaving the test thread free to pump the main looper.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // If the block never finishes, this loop never ends.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(1)
        }
        // The block has already completed, so await returns at once or rethrows its exception.
        return runBlocking { result.await() }
    }

    @Test
    fun claimsKeepsAClaimPendingWhileOfflineRetriesItAndStopsAtTheCap() {
        val stub = BackendStub.start()
        val offlineUrl = BackendStub.start().apply { stop() }.baseUrl
        val sessions = SessionStore(context)
        // The property is set just before each session is built, so that session is built while
        // the property holds `url`.
        fun session(url: String) = System.setProperty("dortenia.backend.url", url).let { BackendSession(sessions, "0.1.13", "myket") }
        val live = session(stub.baseUrl)
        val settings = runBlocking { live.fetchAdsSettings()!! }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ads = TapsellRewardedAdController("zone", { activity }, { true }, {})
        val store = PendingAdRewardStore(context)
        // Empties the persisted store so the claim counts below start from zero.
        runBlocking { store.all().forEach { store.remove(it) } }
        fun rewards(url: String, s: AdSettings = settings) = AdCoinRewards(ads, session(url), store, { s })
        val coins = { stub.wallet(runBlocking { sessions.deviceId() })!!.balance }

        val online = rewards(stub.baseUrl)
        assertTrue(online.available)
        assertEquals(AdCoinResult.Granted, withMainLooper { online.watchAndClaim("shop") })
        // 20 coins per ad with 2 left after one grant, so these settings allow 3 claims a day.
        assertEquals(20, online.lastCoins)
        assertEquals(2, online.remainingToday)
        assertEquals(BackendStub.NEW_WALLET_COINS + 20, coins())

        val offline = rewards(offlineUrl)
        assertEquals(AdCoinResult.Pending, withMainLooper { offline.watchAndClaim("home") })
        assertEquals(1, runBlocking { store.all() }.size)
        // The queued offline claim is retried through the live session: the store empties and the
        // balance rises by another 20.
        assertTrue(runBlocking { online.retryPendingClaims() })
        assertTrue(runBlocking { store.all() }.isEmpty())
        assertEquals(BackendStub.NEW_WALLET_COINS + 40, coins())

        // The third grant leaves 0 remaining and makes `available` false, so the next call is
        // refused without an ad.
        assertEquals(AdCoinResult.Granted, withMainLooper { online.watchAndClaim("shop") })
        assertEquals(0, online.remainingToday)
        assertFalse(online.available)
        assertEquals(AdCoinResult.CapReached, withMainLooper { online.watchAndClaim("shop") })
        // A fresh start knows no count yet: the ad plays and the backend refuses the claim.
        assertEquals(AdCoinResult.CapReached, withMainLooper { rewards(stub.baseUrl).watchAndClaim("shop") })
        // Refused claims are not queued for a retry, and the balance stays at 60 coins over the
        // new-wallet amount.
        assertTrue(runBlocking { store.all() }.isEmpty())
        assertEquals(BackendStub.NEW_WALLET_COINS + 60, coins())
        // Default AdSettings makes AdCoinRewards return Disabled.
        assertEquals(AdCoinResult.Disabled, withMainLooper { rewards(stub.baseUrl, AdSettings()).watchAndClaim("shop") })
        stub.stop()
    }
}
