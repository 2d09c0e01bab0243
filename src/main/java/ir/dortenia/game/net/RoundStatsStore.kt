package ir.dortenia.game.net

/** Persists the in-flight round's stats. */
interface RoundStatsStore {
    /** The stored stats, or null if there are none. */
    suspend fun load(): RoundStats?

    /** Stores [stats]; returns whether they were persisted. */
    suspend fun save(stats: RoundStats): Boolean

    // Keyed variants: only the classic key is backed by the store.
    suspend fun load(runKey: String): RoundStats? = if (runKey == CLASSIC_RUN_KEY) load() else null
    /**
     * The && short-circuits, so a non-classic key returns false without calling save.
     */
    suspend fun save(runKey: String, stats: RoundStats): Boolean = runKey == CLASSIC_RUN_KEY && save(stats)

    /**
     * Any other key loads null and saves false, so callers cannot tell an unsupported key from
     * absent or unsaved stats.
     */
    companion object {
        /** Key of the default classic round. */
        const val CLASSIC_RUN_KEY = "classic"
    }
}
