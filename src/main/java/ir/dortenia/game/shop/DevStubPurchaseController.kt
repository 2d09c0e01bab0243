package ir.dortenia.game.shop

import android.util.Log
import java.util.UUID

/**
 * Dev/emulator stub: settles a purchase through [IapCoordinator] with a
 * generated demo token, without touching any store.
 */
internal class DevStubPurchaseController(
    private val coordinator: IapCoordinator,
) : PurchaseController {
    /**
     * Stub is always offered as available so the purchase flow can be exercised without a store.
     */
    override val available = true
    override val simulated = true

    override suspend fun purchase(sku: ShopSku): PurchaseOutcome {
        // Loud in logcat so a dev/emulator session is never mistaken for real
        // store activity.
        Log.w(
            "DorteniaIap",
            "DevStub purchase controller active — simulating the store (dev backend only). sku=${sku.skuId}",
        )
        // The "dev-ok:" prefix plus a random UUID gives each simulated purchase a distinct token.
        val demoToken = "dev-ok:${UUID.randomUUID()}"
        // consume is a no-op for the stub and always reports success.
        return coordinator.settleNewPurchase(sku.skuId, demoToken, ::consume)
    }

    override suspend fun consume(purchaseToken: String): Boolean = true // nothing to consume
}
