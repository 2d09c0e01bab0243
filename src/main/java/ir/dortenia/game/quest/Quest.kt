package ir.dortenia.game.quest

/** A quest: a goal, its tier, progress toward it, and whether the reward was claimed. */
data class Quest(
    val type: QuestType,
    val difficulty: Difficulty,
    val target: Long,
    val progress: Long = 0,
    val claimed: Boolean = false,
) {
    /** True once progress has reached the target, even if not yet claimed. */
    val complete: Boolean get() = progress >= target

    /** True while the quest is complete but its reward has not been collected. */
    val claimable: Boolean get() = complete && !claimed
}
