// Stand-in for the Myket billing client's result (ir.myket.billingclient.util): a plain stand-in,
// not the real client.
package ir.myket.billingclient.util

/** Outcome of a billing call: a response code and its message. */
class IabResult(val response: Int, message: String) {
    val message: String = "$message (response: $response)"

    val isSuccess: Boolean get() = response == BILLING_RESPONSE_RESULT_OK

    override fun toString(): String = "IabResult: $message"

    companion object {
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
    }
}
