/*
 * Immutable wallet snapshot with balance and sequence; noAds defaults to false.
 */
package ir.dortenia.game.net

data class WalletState(
    val balance: Long,
    val syncSeq: Int,
    val updatedAt: String,
    val noAds: Boolean = false,
)
