/*
 * Suspend function object that passes each token to PurchaseController.consume;
 * recoverAndReconcile supplies it to reconcile as consume.
 */
package ir.dortenia.game

import ir.dortenia.game.shop.PurchaseController

internal class ConsumeReconcileRef(
    private val receiver: PurchaseController,
) : suspend (String) -> Boolean {
    override suspend fun invoke(token: String) =
        receiver.consume(token)
}
