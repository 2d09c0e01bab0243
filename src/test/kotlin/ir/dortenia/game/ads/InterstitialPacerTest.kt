/*
 * Walks one pacer through a shared clock and settings holder that its two lambdas read on each
 * call, so changing `now` or `settings` between calls changes the next decision. Each assertion
 * pins the block reason expected for that game count and time, from new-player and grace checks
 * through frequency, cooldown and the hourly cap.
 */
package ir.dortenia.game.ads

import org.junit.Assert.assertEquals
import org.junit.Test

class InterstitialPacerTest {
    @Test
    fun gatesInterstitialsByGraceFrequencyCooldownAndHourlyCap() {
        var settings = AdSettings(
            adsEnabled = true, interstitialFrequency = 2, minSecondsBetweenAds = 60,
            firstAdMinGamesPlayed = 3, sessionGraceSeconds = 30, maxInterstitialsPerHour = 2,
        )
        var now = 0L
        val pacer = InterstitialPacer({ settings }, { now })
        fun decide(games: Long) = pacer.decideOnGameOver(games)

        assertEquals(PacingBlock.NewPlayer, decide(2))
        assertEquals(PacingBlock.SessionGrace, decide(3))
        now = 31_000
        assertEquals(PacingBlock.None, decide(4))
        pacer.markShown()
        assertEquals(PacingBlock.FrequencyNotMet, decide(5))
        // Still at 31 s, the 60 s gap since the last ad is not over.
        assertEquals(PacingBlock.Cooldown, decide(6))
        now += 60_000
        assertEquals(PacingBlock.None, decide(7))
        pacer.markShown()
        now += 120_000
        assertEquals(PacingBlock.HourlyCap, decide(8))
        assertEquals(PacingBlock.HourlyCap, decide(9))
        // Exactly an hour after the ad at 31 s, that ad drops out of the hourly window, leaving
        // only the one at 91 s under the cap of 2.
        now = 31_000 + 3_600_000
        assertEquals(PacingBlock.None, decide(10))

        val on = settings
        settings = on.forEntitlements(noAds = true)
        assertEquals(PacingBlock.PlayerOwnsNoAds, pacer.decideOnGameOver(11, playerOwnsNoAds = true))
        settings = on.copy(interstitialFrequency = 0)
        assertEquals(PacingBlock.FormatOff, decide(12))
        settings = on.copy(adsEnabled = false)
        assertEquals(PacingBlock.AdsDisabled, decide(13))
    }
}
