/*
 * Encode writes a version line, a date line, then one line per quest with type name, difficulty
 * name, target, progress and a 1/0 claimed flag, space-separated. Decode reads the same layout
 * back, and the returns inside its map leave decode itself with null.
 */
package ir.dortenia.game.quest

/**
 * Versioned text serialization of [DailyQuests], one quest per line. A version mismatch or any
 * malformed line makes [decode] return null.
 */
object QuestStateCodec {
    private const val VERSION = 1

    fun encode(daily: DailyQuests): String = buildString {
        append(VERSION).append('\n')
        append(daily.date)
        for (quest in daily.quests) {
            append('\n')
            append(quest.type.name).append(' ')
            append(quest.difficulty.name).append(' ')
            append(quest.target).append(' ')
            append(quest.progress).append(' ')
            append(if (quest.claimed) 1 else 0)
        }
    }

    fun decode(text: String): DailyQuests? {
        val lines = text.trim().split('\n')
        // Three lines means the version, the date and at least one quest line.
        if (lines.size < 3) return null
        if (lines[0].toIntOrNull() != VERSION) return null

        val date = lines[1]
        val quests = lines.drop(2).map { line ->
            val parts = line.split(' ')
            // Fields past the fifth are ignored.
            if (parts.size < 5) return null
            val type = QuestType.entries.find { it.name == parts[0] } ?: return null
            val difficulty = Difficulty.entries.find { it.name == parts[1] } ?: return null
            val target = parts[2].toLongOrNull() ?: return null
            val progress = parts[3].toLongOrNull() ?: return null
            // Any flag other than "1" reads as unclaimed, and progress is not clamped to target.
            Quest(type, difficulty, target, progress, claimed = parts[4] == "1")
        }
        if (quests.isEmpty()) return null
        return DailyQuests(date, quests)
    }
}
