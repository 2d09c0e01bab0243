/*
 * Connects a PurchaseController to IapCoordinator.reconcile through named adapter objects, after
 * running interrupted-payment recovery.
 */
package ir.dortenia.game

import ir.dortenia.game.shop.IapCoordinator
import ir.dortenia.game.shop.PurchaseController

/** Resolve any interrupted payment, then grant anything the vendor reports owed. */
internal suspend fun recoverAndReconcile(
    purchaseController: PurchaseController,
    coordinator: IapCoordinator,
    notifyGranted: suspend (Int) -> Unit,
) {
    // Both calls are sequential suspend calls, so recovery finishes before reconcile begins.
    purchaseController.recoverInterruptedPayment()
    coordinator.reconcile(
        ownedPurchases = OwnedPurchasesReconcileRef(purchaseController),
        consume = ConsumeReconcileRef(purchaseController),
        onGranted = notifyGranted,
    )
}
