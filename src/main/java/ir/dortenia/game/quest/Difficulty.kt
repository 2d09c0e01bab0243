package ir.dortenia.game.quest

/** The three daily-quest tiers. Declaration order indexes the target lists in [QuestConfig]. */
enum class Difficulty { Easy, Medium, Hard }
