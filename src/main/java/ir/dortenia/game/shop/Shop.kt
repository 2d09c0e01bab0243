package ir.dortenia.game.shop

/** Entitlement value that removes ads. */
const val ENTITLEMENT_NO_ADS = "no_ads"

/**
 * Chooses how billing should bind for a given build.
 *
 * Only a debug build talking to a plain-`http://` API yields [BillingMode.Simulated].
 * A release build always binds [BillingMode.RealStore].
 */
fun billingModeFor(debugBuild: Boolean, apiBaseUrl: String): BillingMode {
    // A release build binds the real store whatever the API URL is.
    if (!debugBuild) return BillingMode.RealStore
    return if (apiBaseUrl.startsWith("http://", ignoreCase = true)) BillingMode.Simulated
    else BillingMode.RealStore
}
