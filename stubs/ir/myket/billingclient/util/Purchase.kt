// Stand-in for the Myket billing client's purchase (ir.myket.billingclient.util): a plain
// stand-in, not the real client. The stand-in store never creates one.
package ir.myket.billingclient.util

/** One purchase: the store product id, its token and its state (0 = purchased). */
class Purchase(
    val sku: String,
    val token: String,
    val purchaseState: Int,
)
