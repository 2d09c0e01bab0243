package ir.dortenia.game.ads

/**
 * Why [InterstitialPacer.decideOnGameOver] withheld an ad — the diagnostic
 * layer under a boolean.
 */
enum class PacingBlock {
    /** Eligible — the finished game earns an interstitial. */
    None,
    /** Server master switch is off. */
    AdsDisabled,
    /** Interstitial frequency is 0 and the player does not own `noAds`. */
    FormatOff,
    /** Cap 0 and the player owns `noAds`. */
    PlayerOwnsNoAds,
    /** Fewer than `firstAdMinGamesPlayed` games finished. */
    NewPlayer,
    /** Still inside the first `sessionGraceSeconds` of this app session. */
    SessionGrace,
    /** `maxInterstitialsPerHour` already shown in the trailing hour. */
    HourlyCap,
    /** Not yet `interstitialFrequency` games since the last shown ad. */
    FrequencyNotMet,
    /** Within `minSecondsBetweenAds` of the last shown interstitial. */
    Cooldown,
}
