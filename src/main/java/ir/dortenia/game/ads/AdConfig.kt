package ir.dortenia.game.ads

/**
 * Tapsell zone ids, one per ad surface. A blank [BANNER_ZONE_ID] keeps the banner off.
 */
object AdConfig {
    const val REWARDED_ZONE_ID = "YOUR_TAPSELL_REWARDED_ZONE_ID"
    const val INTERSTITIAL_ZONE_ID = "YOUR_TAPSELL_INTERSTITIAL_ZONE_ID"
    const val BANNER_ZONE_ID = "YOUR_TAPSELL_BANNER_ZONE_ID"
}
