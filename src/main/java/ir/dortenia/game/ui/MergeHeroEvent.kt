package ir.dortenia.game.ui

/**
 * One-shot event carrying a new hero [value].
 *
 * [sequence] keeps two events with the same [value] from comparing equal.
 */
internal data class MergeHeroEvent(val value: Long, val sequence: Long)
