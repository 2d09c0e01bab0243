/*
 * Return type of WalletBackend.postWalletSync; noAds defaults to false when omitted.
 */
package ir.dortenia.game.net

data class WalletSyncResult(
    val balance: Long,
    val syncSeq: Int,
    val applied: Boolean,
    val earnedApplied: Int,
    val spentApplied: Int,
    val clamped: Boolean,
    val noAds: Boolean = false,
)
