/*
 * Checks how IapCoordinator settles store purchases against a backend and a PendingIapStore: the
 * grant, the consume that follows it, and what stays pending when the consume or the verification
 * fails. GrantingBackend records every token it verifies, so a test can count verifications. The
 * consume lambda records only the tokens it accepted. stageOf reads the pending store directly,
 * and null there means the coordinator has dropped the token.
 */
package ir.dortenia.game.shop

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.net.BackendSession
import ir.dortenia.game.net.CatalogSkuWire
import ir.dortenia.game.net.IapVerifyOutcome
import ir.dortenia.game.net.SessionStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/** A backend that grants every purchase once (then "already_granted"); lives among the tests only. */
private class GrantingBackend : IapBackend {
    /**
     * Set to false to make verifyPurchase return null, which the coordinator reports as
     * PendingVerification.
     */
    var reachable = true
    /**
     * Every verified token in call order, repeats included; the membership check runs before the
     * append, so only the first call for a token sees it absent.
     */
    val verified = mutableListOf<String>()
    override suspend fun verifyPurchase(store: String, skuId: String, purchaseToken: String): IapVerifyOutcome? {
        if (!reachable) return null
        val first = purchaseToken !in verified
        verified += purchaseToken
        // A no-ads SKU grants 0 coins, isn't consumable and carries the entitlement; any other SKU
        // grants 1 000 consumable coins.
        val noAds = skuId == ENTITLEMENT_NO_ADS
        return IapVerifyOutcome(
            if (first) "granted" else "already_granted", skuId, if (noAds) 0 else 1_000, first,
            consumable = !noAds, entitlement = if (noAds) ENTITLEMENT_NO_ADS else null,
        )
    }
    /**
     * No catalogue is returned, since these tests only settle purchases.
     */
    override suspend fun fetchCatalog(): List<CatalogSkuWire>? = null
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IapCoordinatorTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val pending by lazy { PendingIapStore(context) }
    private val consumed = mutableListOf<String>()
    private var consumeWorks = true
    /**
     * Returns consumeWorks and records the token only when it is true, so consumed lists exactly
     * the consumes that succeeded.
     */
    private val consume: suspend (String) -> Boolean = { token -> consumeWorks.also { if (it) consumed += token } }
    /**
     * A fresh random token per call, so no purchase is already in the verified list or the pending
     * store.
     */
    private fun token() = "tok-" + UUID.randomUUID()
    /**
     * Null when the store holds no single entry for the token, which is how a settled purchase
     * shows up.
     */
    private fun stageOf(token: String) = runBlocking { pending.all().singleOrNull { it.purchaseToken == token }?.stage }

    @Test
    fun grantsThenConsumesAndRetriesAConsumeThatFailed() = runBlocking {
        val backend = GrantingBackend()
        val iap = IapCoordinator(backend, pending, "myket")
        val coins = token()
        // A coin pack is granted, consumed and cleared from the pending store in one call.
        assertEquals(PurchaseOutcome.Granted(1_000, false), iap.settleNewPurchase("coins_pack_2", coins, consume))
        assertEquals(listOf(coins), consumed)
        assertEquals(null, stageOf(coins))

        val noAds = token()
        // The no-ads purchase isn't consumable, so consumed still holds only the coin token.
        assertEquals(PurchaseOutcome.Granted(0, false, "no_ads"), iap.settleNewPurchase("no_ads", noAds, consume))
        assertEquals(listOf(coins), consumed)
        assertEquals(null, stageOf(noAds))

        val stuck = token()
        consumeWorks = false
        // With consumes failing the grant still stands, but the token stays pending at the Consume
        // stage.
        assertEquals(PurchaseOutcome.Granted(1_000, false), iap.settleNewPurchase("coins_pack_1", stuck, consume))
        assertEquals(PendingStage.Consume, stageOf(stuck))
        consumeWorks = true
        // The grant callback throws if called, so this shows that retrying a Consume-stage entry
        // only consumes; the count below shows it isn't verified again either.
        iap.retryPending(consume) { error("a consume-stage retry grants nothing") }
        assertEquals(listOf(coins, stuck), consumed)
        assertEquals(null, stageOf(stuck))
        assertEquals(1, backend.verified.count { it == stuck })
    }

    @Test
    fun keepsAnUnverifiedPurchaseUntilReconcileAndDropsARejectedOne() = runBlocking {
        val backend = GrantingBackend()
        val iap = IapCoordinator(backend, pending, "myket")
        val earlier = token()
        iap.settleNewPurchase("coins_pack_2", earlier, consume)

        val offline = token()
        backend.reachable = false
        // An unreachable backend leaves the purchase at the Verify stage and unconsumed.
        assertEquals(PurchaseOutcome.PendingVerification, iap.settleNewPurchase("coins_pack_3", offline, consume))
        assertEquals(PendingStage.Verify, stageOf(offline))
        assertEquals(listOf(earlier), consumed)

        backend.reachable = true
        val granted = mutableListOf<Int>()
        // The store still reports the earlier purchase: verified again as already granted, no second grant.
        iap.reconcile({ listOf(OwnedPurchase("coins_pack_2", earlier)) }, consume) { granted += it }
        // Only the offline token is a first grant, so exactly one 1 000 reaches the callback.
        assertEquals(listOf(1_000), granted)
        assertEquals(null, stageOf(offline))
        assertTrue(offline in consumed)

        // The backend stand-in rejects every purchase: the token is dropped and never consumed.
        val stub = BackendStub.start()
        // The URL property points at the stub before BackendSession is built.
        System.setProperty("dortenia.backend.url", stub.baseUrl)
        val real = IapCoordinator(BackendSession(SessionStore(context), "0.1.13", "myket"), pending, "myket")
        val rejected = token()
        // A rejected purchase is dropped from the pending store rather than kept for a retry.
        assertEquals(PurchaseOutcome.Failed(FailReason.Rejected), real.settleNewPurchase("coins_pack_1", rejected, consume))
        assertEquals(null, stageOf(rejected))
        assertTrue(rejected !in consumed)
        stub.stop()
    }
}
