/*
 * Round-trips each saved value type through its codec: daily quests, profile, player stats and app
 * settings. Each decodes to a value equal to the one encoded.
 */
package ir.dortenia.game.quest

import ir.dortenia.game.profile.PlayerStats
import ir.dortenia.game.profile.PlayerStatsCodec
import ir.dortenia.game.profile.Profile
import ir.dortenia.game.profile.ProfileCodec
import ir.dortenia.game.settings.AppSettings
import ir.dortenia.game.settings.AppSettingsCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodecsTest {
    @Test
    fun savedValuesRoundTrip() {
        val daily = DailyQuests("2026-12-18", listOf(Quest(QuestType.MERGES_TODAY, Difficulty.Easy, 10, 4, claimed = true)))
        assertEquals(daily, QuestStateCodec.decode(QuestStateCodec.encode(daily)))
        // Replacing the first line of the encoding with 2 makes decode return null.
        assertNull(QuestStateCodec.decode("2\n" + QuestStateCodec.encode(daily).substringAfter('\n')))
        val profile = Profile(avatarId = 3, name = "سارا")
        assertEquals(profile, ProfileCodec.decode(ProfileCodec.encode(profile)))
        // Stats changed by three recorders, so the round trip covers fields that are not at their
        // defaults.
        val stats = PlayerStats().recordGameStarted().recordTile(512L).recordQuestClaimed()
        assertEquals(stats, PlayerStatsCodec.decode(PlayerStatsCodec.encode(stats)))
        val settings = AppSettings(music = false, sound = true, haptics = false, reduceMotion = true)
        assertEquals(settings, AppSettingsCodec.decode(AppSettingsCodec.encode(settings)))
    }
}
