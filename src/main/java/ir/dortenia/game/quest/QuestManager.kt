package ir.dortenia.game.quest

import ir.dortenia.game.engine.SeededRng

/**
 * The daily-quest rules as a pure, deterministic state machine: selecting the day's quests,
 * advancing progress from game events, and claiming rewards. The only randomness is a seeded
 * [SeededRng], so selection is reproducible.
 */
object QuestManager {
    /** Every quest type except [QuestType.COINS_TODAY]. */
    val SELECTABLE_TYPES: List<QuestType> = QuestType.entries.filterNot { it == QuestType.COINS_TODAY }

    /** Picks the day's three quests, one per tier, deterministically from [date]. */
    fun selectForDate(date: String, config: QuestConfig): List<Quest> {
        val rng = SeededRng(seedFor(date))
        val pool = SELECTABLE_TYPES.toMutableList()
        // Fisher-Yates shuffle; indices come only from SeededRng so the result is reproducible.
        for (i in pool.indices.reversed()) {
            val j = rng.nextInt(i + 1)
            val tmp = pool[i]
            pool[i] = pool[j]
            pool[j] = tmp
        }
        return Difficulty.entries.mapIndexed { index, difficulty ->
            val type = pool[index]
            Quest(type, difficulty, config.target(type, difficulty))
        }
    }

    /** Returns [saved] untouched within its date; on a different date, rolls a fresh selection. */
    fun refreshIfNeeded(saved: DailyQuests?, today: String, config: QuestConfig): DailyQuests {
        return if (saved != null && saved.date == today) saved else DailyQuests(today, selectForDate(today, config))
    }

    private fun seedFor(date: String): Long {
        var hash = 0L
        for (char in date) hash = hash * 31 + char.code
        return hash
    }

    /** A merge created [resultValue] via a chain of [chainLength] tiles. */
    fun onMerge(quests: List<Quest>, resultValue: Long, chainLength: Int): List<Quest> = quests.map { quest ->
        when (quest.type) {
            QuestType.MERGES_TODAY -> quest.advanceTo(quest.progress + 1)
            QuestType.CREATE_TILE -> quest.advanceTo(maxOf(quest.progress, resultValue))
            QuestType.CHAIN_LENGTH -> quest.advanceTo(maxOf(quest.progress, chainLength.toLong()))
            else -> quest
        }
    }

    /** Checkpoints the score-threshold quest against the live run score (best wins within the day). */
    fun onScore(quests: List<Quest>, runScore: Long): List<Quest> = quests.map { quest ->
        if (quest.type == QuestType.SCORE_IN_RUN) quest.advanceTo(maxOf(quest.progress, runScore)) else quest
    }

    /** Coins were granted; only the daily-coins quest listens. */
    fun onCoinsEarned(quests: List<Quest>, amount: Int): List<Quest> = quests.map { quest ->
        if (quest.type == QuestType.COINS_TODAY) quest.advanceTo(quest.progress + amount) else quest
    }

    /** A power-up was used. */
    fun onPowerUpUsed(quests: List<Quest>): List<Quest> = quests.bump(QuestType.POWERUPS_TODAY)

    /** A promotion happened. */
    fun onPromotion(quests: List<Quest>): List<Quest> = quests.bump(QuestType.PROMOTIONS_TODAY)

    private fun List<Quest>.bump(type: QuestType): List<Quest> = map { quest ->
        if (quest.type == type) quest.advanceTo(quest.progress + 1) else quest
    }

    /** Claims the completed quest at [index], marking it done. No-op (no coins) if not claimable. */
    fun claim(quests: List<Quest>, index: Int, config: QuestConfig): ClaimResult {
        val quest = quests.getOrNull(index) ?: return ClaimResult(quests, 0)
        if (!quest.claimable) return ClaimResult(quests, 0)
        val next = quests.toMutableList()
        next[index] = quest.copy(claimed = true)
        return ClaimResult(next, config.reward(quest.difficulty))
    }

    private fun Quest.advanceTo(value: Long): Quest = copy(progress = value.coerceAtMost(target))
}
