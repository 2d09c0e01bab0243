package ir.dortenia.game.quest

/**
 * Difficulty scaling and rewards. Targets are lists indexed by [Difficulty.ordinal], so the
 * scaling lives in the data, not in code branches.
 */
data class QuestConfig(
    /** Target per difficulty, indexed by `Difficulty.ordinal` (Easy, Medium, Hard). */
    val targets: Map<QuestType, List<Long>>,
    /** Reward coins per difficulty. */
    val rewards: Map<Difficulty, Int>,
) {
    fun target(type: QuestType, difficulty: Difficulty): Long = targets.getValue(type)[difficulty.ordinal]

    fun reward(difficulty: Difficulty): Int = rewards.getValue(difficulty)
}
