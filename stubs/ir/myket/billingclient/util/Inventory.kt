// Stand-in for the Myket billing client's inventory (ir.myket.billingclient.util): a plain
// stand-in, not the real client. The stand-in store never holds a purchase, so it stays empty.
package ir.myket.billingclient.util

/** Purchases the user owns. */
class Inventory {
    val allPurchases: List<Purchase> = emptyList()
}
