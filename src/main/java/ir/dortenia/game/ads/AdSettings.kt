package ir.dortenia.game.ads

/**
 * Server-driven ad configuration, with every ad surface defaulted OFF.
 */
data class AdSettings(
    val adsEnabled: Boolean = false,
    val bannerAdsEnabled: Boolean = false,
    val rewardedAdsEnabled: Boolean = false,
    val interstitialFrequency: Int = 3,
    val minSecondsBetweenAds: Int = 600,
    val firstAdMinGamesPlayed: Int = 3,
    val sessionGraceSeconds: Int = 60,
    val maxInterstitialsPerHour: Int = 4,
    val rewardedCoinsPerView: Int = 20,
    val rewardedDailyViews: Int = 3,
) {
    /**
     * Apply the player's `noAds` entitlement on top of this (remote) configuration.
     * `noAds` stops interstitials (frequency 0) and hides banners. Rewarded
     * settings are left untouched. This can only make things stricter.
     */
    fun forEntitlements(noAds: Boolean): AdSettings =
        if (!noAds) this
        else copy(bannerAdsEnabled = false, interstitialFrequency = 0)
}
