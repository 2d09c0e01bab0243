package ir.dortenia.game.quest

/** A day's three quests, one per tier, in Easy -> Medium -> Hard order. */
data class DailyQuests(val date: String, val quests: List<Quest>)
