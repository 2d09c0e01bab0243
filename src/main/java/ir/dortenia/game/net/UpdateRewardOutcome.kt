/*
 * Immutable value holding a status string, a granted flag and coins.
 */
package ir.dortenia.game.net

data class UpdateRewardOutcome(
    val status: String,
    val granted: Boolean,
    val coins: Int,
)
