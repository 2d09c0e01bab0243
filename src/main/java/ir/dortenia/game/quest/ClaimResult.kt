package ir.dortenia.game.quest

/** Result of attempting to claim one quest's reward. */
data class ClaimResult(val quests: List<Quest>, val coinsAwarded: Int)
