package ir.dortenia.game.net

/**
 * The reward claim response shape. `replayed = true` means the server
 * reported the claim as already processed.
 */
data class AdRewardOutcome(
    val status: String,
    val granted: Boolean,
    val coins: Int,
    val remainingToday: Int,
    val replayed: Boolean = false,
)
