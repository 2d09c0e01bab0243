package ir.dortenia.game.net

/**
 * Persistent sync state for the wallet.
 *
 *  - [baseline]/[setBaseline]/[lastSeq]/[confirm] track the reconciled server
 *    state and the sync sequence.
 *  - The in-flight residue is written via [promoteToInflight] and cleared
 *    via [confirm].
 */
interface SyncStateStore {
    /** The server's last-confirmed balance baseline. */
    suspend fun baseline(): Long

    /** Last sync sequence confirmed by the server. */
    suspend fun lastSeq(): Int

    /** Any in-flight residue from a push whose outcome is not yet known, or null. */
    suspend fun inflight(): Inflight?

    /**
     * Advance accrual→inflight: the current accrual+spend frontier becomes the
     * in-flight residue. [localAtSnapshot] is the local balance at promotion time.
     */
    suspend fun promoteToInflight(earned: Long, spent: Long, localAtSnapshot: Long, keyPrefix: String): Inflight

    /** Set the baseline and sequence. */
    suspend fun setBaseline(newBaseline: Long, newSeq: Int)

    /**
     * Persist the authoritative post-push state: set the baseline to [newBaseline],
     * record [newSeq], and clear the in-flight residue.
     */
    suspend fun confirm(newBaseline: Long, newSeq: Int)
}
