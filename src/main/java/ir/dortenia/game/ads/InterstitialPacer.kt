package ir.dortenia.game.ads

/**
 * Decides when an interstitial ad is allowed to show.
 *
 * Gate order (evaluated once per finished game by [decideOnGameOver]):
 * 1. **Activation** — the server master switches must be on.
 * 2. **Grace** — a new player must have finished [AdSettings.firstAdMinGamesPlayed]
 *    games first.
 * 3. **Session grace** — no interstitial in the first [AdSettings.sessionGraceSeconds]
 *    of an app session, even if already eligible.
 * 4. **Hourly cap** — at most [AdSettings.maxInterstitialsPerHour] shows per
 *    rolling hour.
 * 5. **Frequency** — games since the last shown ad ≥ [AdSettings.interstitialFrequency].
 * 6. **Cooldown** — wall-clock time since the last shown ad ≥ [AdSettings.minSecondsBetweenAds].
 *
 * [nowMs] is injectable.
 */
class InterstitialPacer(
    private val settings: () -> AdSettings,
    private val nowMs: () -> Long,
) {
    /** Eligible games played since the last shown interstitial. */
    private var gamesSinceLastAd: Int = 0
    /**
     * Halved so that now minus this cannot overflow, letting the first cooldown check pass.
     */
    private var lastShownMs: Long = Long.MIN_VALUE / 2
    /** Shows in the trailing hour, oldest first — feeds the hourly cap. */
    private val recentShows = ArrayDeque<Long>()
    /**
     * Anchored at construction, so session grace applies even if onSessionStart is never called.
     */
    private var sessionStartedMs: Long = nowMs()

    /** Call once at app start; anchors the per-session grace window. */
    fun onSessionStart() {
        sessionStartedMs = nowMs()
    }

    /**
     * True if the game just over should show an interstitial. The caller passes
     * the lifetime games-played count. Counts this game toward the frequency
     * window when it passes the activation + grace gates.
     */
    fun shouldShowOnGameOver(lifetimeGamesPlayed: Long): Boolean =
        decideOnGameOver(lifetimeGamesPlayed) == PacingBlock.None

    /**
     * The full pacing verdict for one finished game.
     */
    fun decideOnGameOver(
        lifetimeGamesPlayed: Long,
        playerOwnsNoAds: Boolean = false,
    ): PacingBlock {
        val s = settings()
        if (!s.adsEnabled) return PacingBlock.AdsDisabled
        // Checked before the counter bump, so games under noAds or frequency 0 never count toward
        // the next ad.
        if (s.interstitialFrequency <= 0) {
            // A cap-0 block for a player owning noAds is an entitlement outcome,
            // not a config choice, so it gets its own verdict.
            return if (playerOwnsNoAds) PacingBlock.PlayerOwnsNoAds
            else PacingBlock.FormatOff
        }
        // Also before the increment: a new player's games do not count toward frequency once grace
        // ends.
        if (lifetimeGamesPlayed < s.firstAdMinGamesPlayed) return PacingBlock.NewPlayer

        // Incremented before the remaining gates, so games blocked by grace, hourly cap or
        // cooldown still count. With frequency 3, the third eligible game meets the frequency
        // gate.
        gamesSinceLastAd++
        val now = nowMs()
        // Negative seconds clamp to 0, disabling the gate; 60 seconds means 60000 ms.
        if (now - sessionStartedMs < s.sessionGraceSeconds.coerceAtLeast(0) * 1000L) {
            return PacingBlock.SessionGrace
        }
        // A cap of 0 or less disables the hourly limit rather than blocking every ad.
        if (s.maxInterstitialsPerHour > 0 && showsInLastHour(now) >= s.maxInterstitialsPerHour) {
            return PacingBlock.HourlyCap
        }
        if (gamesSinceLastAd < s.interstitialFrequency) return PacingBlock.FrequencyNotMet
        // With 600 seconds, an ad shown at time 0 blocks until 600000 ms.
        if (now - lastShownMs < s.minSecondsBetweenAds.coerceAtLeast(0) * 1000L) {
            return PacingBlock.Cooldown
        }
        return PacingBlock.None
    }

    /**
     * Eligible games until the frequency gate next opens — 0 means the
     * frequency gate is met. Session grace, the hourly cap and the cooldown
     * are not taken into account.
     */
    val gamesUntilNextAd: Int
        get() = (settings().interstitialFrequency - gamesSinceLastAd).coerceAtLeast(0)

    /** Call after an interstitial is actually presented to the player. */
    fun markShown() {
        val now = nowMs()
        gamesSinceLastAd = 0
        lastShownMs = now
        recentShows.addLast(now)
        // Keeps the deque bounded even if decideOnGameOver is rarely called.
        pruneOlderThanAnHour(now)
    }

    private fun showsInLastHour(now: Long): Int {
        pruneOlderThanAnHour(now)
        return recentShows.size
    }

    private fun pruneOlderThanAnHour(now: Long) {
        // A show exactly one hour old expires; entries are in time order, so pruning stops at the
        // first recent one.
        while (recentShows.isNotEmpty() && now - recentShows.first() >= ONE_HOUR_MS) {
            recentShows.removeFirst()
        }
    }

    private companion object {
        const val ONE_HOUR_MS = 60L * 60L * 1000L
    }
}
