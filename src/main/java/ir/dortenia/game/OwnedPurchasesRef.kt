/*
 * Suspend function object that forwards each call to PurchaseController.ownedPurchases and returns
 * the list that call produces.
 */
package ir.dortenia.game

import ir.dortenia.game.shop.OwnedPurchase
import ir.dortenia.game.shop.PurchaseController

internal class OwnedPurchasesRef(
    private val receiver: PurchaseController,
) : suspend () -> List<OwnedPurchase> {
    override suspend fun invoke() =
        receiver.ownedPurchases()
}
