package ir.dortenia.game.data

import ir.dortenia.game.engine.GameState
import ir.dortenia.game.profile.PlayerStats
import ir.dortenia.game.profile.Profile
import ir.dortenia.game.quest.DailyQuests
import ir.dortenia.game.settings.AppSettings

/** Persistence boundary. */
interface GameRepository {
    /** The saved classic run. */
    suspend fun loadState(): GameState?
    suspend fun save(state: GameState): Boolean
    /**
     * Every save method returns false on failure instead of throwing, so callers must check the
     * result.
     */
    suspend fun loadBest(): Long

    /** Per-shape best scores, keyed by shape id. */
    suspend fun loadShapeBests(): Map<String, Long>

    /** The saved run for shape [id], or null if there is none. */
    suspend fun loadShapeRun(id: String): GameState?

    /** Persists the run for shape [id]. */
    suspend fun saveShapeRun(id: String, state: GameState): Boolean

    /** Persists the run for shape [id] together with the daily quests. */
    suspend fun saveShapeRunAndQuests(id: String, state: GameState, daily: DailyQuests): Boolean

    /** The per-run continue count of shape [id]'s saved run. */
    suspend fun loadShapeContinuesUsed(id: String): Int

    /** Persists the per-run continue count for shape [id]. */
    suspend fun saveShapeContinuesUsed(id: String, count: Int): Boolean

    /** Saves the current run and the daily quests together. */
    suspend fun saveGameAndQuests(state: GameState, daily: DailyQuests): Boolean
    /**
     * Owned avatars are numeric ids, while owned shapes are string ids, matching RunSlot.Shape.
     */
    suspend fun loadOwnedAvatars(): Set<Int>
    suspend fun saveOwnedAvatars(ids: Set<Int>): Boolean
    suspend fun loadOwnedShapes(): Set<String>
    suspend fun saveOwnedShapes(ids: Set<String>): Boolean
    /**
     * Coins are only loaded here; this interface defines no standalone saveCoins.
     */
    suspend fun loadCoins(): Long?
    suspend fun loadCoinThresholds(): Int

    suspend fun loadProfile(): Profile
    suspend fun saveProfile(profile: Profile): Boolean
    suspend fun loadSettings(): AppSettings
    suspend fun saveSettings(settings: AppSettings): Boolean
    suspend fun loadQuests(): DailyQuests?
    suspend fun saveQuests(daily: DailyQuests): Boolean
    suspend fun loadStats(): PlayerStats
    suspend fun saveStats(stats: PlayerStats): Boolean
    /**
     * Classic continue count is kept apart from the per-shape counts, which are keyed by shape id.
     */
    suspend fun loadContinuesUsed(): Int
    suspend fun saveContinuesUsed(count: Int): Boolean
    /** Whether the user has seen the first-play walkthrough. */
    suspend fun loadOnboardingSeen(): Boolean?
    /**
     * Passing false marks the walkthrough as unseen again.
     */
    suspend fun saveOnboardingSeen(seen: Boolean): Boolean
    /** The active tile-set theme name. */
    suspend fun loadTileSet(): String?
    /**
     * The name is stored as given; the caller must validate it against known tile sets.
     */
    suspend fun saveTileSet(name: String): Boolean

    /** The theme mode override. */
    suspend fun loadThemeMode(): String?
    /**
     * The mode is a free string; this interface imposes no fixed set of values.
     */
    suspend fun saveThemeMode(mode: String): Boolean

    /** Restores preference entries that are missing from the saved backup. */
    suspend fun healFromBackup()
}
