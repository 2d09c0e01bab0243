/*
 * Suspend function object that forwards a purchase token to PurchaseController.consume and returns
 * its Boolean result.
 */
package ir.dortenia.game

import ir.dortenia.game.shop.PurchaseController

internal class ConsumeRef(
    private val receiver: PurchaseController,
) : suspend (String) -> Boolean {
    override suspend fun invoke(token: String) =
        receiver.consume(token)
}
