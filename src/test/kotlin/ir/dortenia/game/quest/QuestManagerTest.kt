/*
 * Covers the quest manager, whose functions take a quest list or day and return new ones. A day
 * rolls one quest per difficulty with distinct types and config targets, and the same date returns
 * the same object. Progress stops at each target. A claim pays once and only on a finished quest.
 */
package ir.dortenia.game.quest

import ir.dortenia.game.config.LocalGameConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class QuestManagerTest {
    private val config = LocalGameConfig().questConfig

    @Test
    fun aDayHasOneQuestPerTierAndANewDayRollsANewSet() {
        val today = QuestManager.refreshIfNeeded(null, "2026-12-18", config)
        assertEquals(Difficulty.entries, today.quests.map { it.difficulty })
        // The three quests have different types, and coins-today is never chosen.
        assertEquals(3, today.quests.map { it.type }.distinct().size)
        assertFalse(today.quests.any { it.type == QuestType.COINS_TODAY })
        today.quests.forEach { assertEquals(config.target(it.type, it.difficulty), it.target) }
        // The same date returns the very same object rather than rolling again.
        assertSame(today, QuestManager.refreshIfNeeded(today, "2026-12-18", config))
        val tomorrow = QuestManager.refreshIfNeeded(today, "2026-12-19", config)
        assertEquals("2026-12-19", tomorrow.date)
        // The set depends only on the date and config, so selecting directly gives the same list.
        assertEquals(QuestManager.selectForDate("2026-12-19", config), tomorrow.quests)
    }

    @Test
    fun progressIsCappedAndAClaimPaysOnce() {
        val quests = listOf(
            Quest(QuestType.MERGES_TODAY, Difficulty.Easy, target = 2),
            Quest(QuestType.CHAIN_LENGTH, Difficulty.Medium, target = 6),
            Quest(QuestType.SCORE_IN_RUN, Difficulty.Hard, target = 1000),
        )
        var now = QuestManager.onMerge(quests, resultValue = 8, chainLength = 3)
        now = QuestManager.onMerge(now, resultValue = 64, chainLength = 9)
        now = QuestManager.onMerge(now, resultValue = 8, chainLength = 2)
        now = QuestManager.onScore(now, 400)
        // Three merges are capped at the target of 2, the longest chain of 9 at 6, and the score
        // stays at 400 of 1000.
        assertEquals(listOf(2L, 6L, 400L), now.map { it.progress })
        // The hard quest is unfinished, so claiming it pays nothing.
        assertEquals(0, QuestManager.claim(now, 2, config).coinsAwarded)
        val claimed = QuestManager.claim(now, 0, config)
        assertEquals(config.reward(Difficulty.Easy), claimed.coinsAwarded)
        assertTrue(claimed.quests[0].claimed)
        // A second claim on the same quest pays nothing.
        assertEquals(0, QuestManager.claim(claimed.quests, 0, config).coinsAwarded)
        // The finished chain quest still pays.
        assertNotEquals(0, QuestManager.claim(claimed.quests, 1, config).coinsAwarded)
    }
}
