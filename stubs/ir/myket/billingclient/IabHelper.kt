// Stand-in for the Myket billing client (ir.myket.billingclient): a plain stand-in, not the real
// client. It holds only the members the app calls. Setup succeeds, every purchase answers unpaid
// (user cancelled), the owned-purchases inventory is empty and consume succeeds. There is no way
// to pay here.
package ir.myket.billingclient

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Inventory
import ir.myket.billingclient.util.Purchase

/** Billing client over the (absent) Myket store. */
class IabHelper(context: Context, base64PublicKey: String) {

    fun interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    fun interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: IabResult, info: Purchase?)
    }

    fun interface OnConsumeFinishedListener {
        fun onConsumeFinished(purchase: Purchase, result: IabResult)
    }

    fun interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?)
    }

    fun startSetup(listener: OnIabSetupFinishedListener) = onMain {
        listener.onIabSetupFinished(IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."))
    }

    /** Every purchase ends unpaid: the user cancelled. */
    fun launchPurchaseFlow(
        activity: Activity,
        sku: String,
        itemType: String,
        listener: OnIabPurchaseFinishedListener,
        extraData: String,
    ) = onMain {
        listener.onIabPurchaseFinished(IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null)
    }

    fun consumeAsync(purchase: Purchase, listener: OnConsumeFinishedListener) = onMain {
        listener.onConsumeFinished(purchase, IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku ${purchase.sku}"))
    }

    /** Nothing is ever owned. */
    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) = onMain {
        listener.onQueryInventoryFinished(IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), Inventory())
    }

    fun dispose() = Unit

    /** Answers on the main thread: at once when already there, else posted. */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
