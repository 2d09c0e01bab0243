/*
 * Adapts PurchaseController.ownedPurchases into a suspend function object, which
 * recoverAndReconcile passes to the coordinator's reconcile call.
 */
package ir.dortenia.game

import ir.dortenia.game.shop.OwnedPurchase
import ir.dortenia.game.shop.PurchaseController

internal class OwnedPurchasesReconcileRef(
    private val receiver: PurchaseController,
) : suspend () -> List<OwnedPurchase> {
    override suspend fun invoke() =
        receiver.ownedPurchases()
}
