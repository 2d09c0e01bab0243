package ir.dortenia.game.net

/**
 * Minimal seam over the wallet primitives of the game backend.
 */
interface WalletBackend {
    /**
     * Returns only a success flag; no token is exposed here.
     */
    suspend fun ensureRegistered(): Boolean
    /**
     * Null means the wallet could not be fetched.
     */
    suspend fun getWallet(): WalletState?
    /**
     * Pushes an accrual+spend residue and returns the server's reconcile result.
     */
    suspend fun postWalletSync(baseSeq: Int, earnedDelta: Long, spentDelta: Long, idempotencyKey: String): WalletSyncResult?
}
