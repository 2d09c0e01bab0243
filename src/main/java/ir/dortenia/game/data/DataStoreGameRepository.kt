/*
 * Stores the saved run, scores, coins, quests, settings, profile, stats, owned items and per-shape
 * runs as key/value entries in a Preferences DataStore, and repeats each write into a second
 * DataStore file. Loads read one snapshot of the primary store through safeData and turn a missing
 * key into null, zero, an empty set or a default object. Saves encode their values first, then
 * pass a single transform to editBoth, which applies it to the primary store and, only if that
 * succeeds, to the mirror. healFromBackup fills keys the primary has lost from the mirror, so
 * loads see restored values only after it completes. Every save method reports failure as false
 * instead of throwing.
 */
package ir.dortenia.game.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import ir.dortenia.game.engine.GameState
import ir.dortenia.game.engine.GameStateCodec
import ir.dortenia.game.engine.Shapes
import ir.dortenia.game.profile.PlayerStats
import ir.dortenia.game.profile.PlayerStatsCodec
import ir.dortenia.game.profile.Profile
import ir.dortenia.game.profile.ProfileCodec
import ir.dortenia.game.quest.DailyQuests
import ir.dortenia.game.quest.QuestStateCodec
import ir.dortenia.game.settings.AppSettings
import ir.dortenia.game.settings.AppSettingsCodec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/** The primary game store and its mirror, one DataStore per file; a corrupt file reads as empty. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "dortenia_game",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
/**
 * The mirror has its own file name, so it gets a separate DataStore. Only one instance may exist
 * per file, so both delegates stay top-level singletons.
 */
internal val Context.backupStore: DataStore<Preferences> by preferencesDataStore(
    name = "dortenia_game_backup",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

/**
 * Game persistence on a primary DataStore plus a backup mirror.
 *
 *   1. Each store reads through [safeData] — a corrupt/unreadable store yields
 *      empty preferences, never an exception;
 *   2. [healFromBackup] copies every key the mirror has and the primary store
 *      lacks back into the primary store;
 *   3. loads fall back to a default (or null) when a value is missing or fails to decode.
 * Every setter mirrors to [backup] too.
 */
class DataStoreGameRepository(context: Context) : GameRepository {

    // Primary store.
    private val store: DataStore<Preferences> =
        context.applicationContext.dataStore

    // Mirror store, written alongside every save.
    private val backup: DataStore<Preferences> =
        context.applicationContext.backupStore

    /** A read that can't throw: an unreadable/corrupt store becomes empty prefs. */
    private fun safeData(from: DataStore<Preferences> = store): Flow<Preferences> =
        from.data.catch { t ->
            Log.w("GameRepository", "safeData swallowed", t)
            // Emitting one empty snapshot lets a caller's first() finish with defaults instead of
            // throwing. The error is only logged.
            emit(emptyPreferences())
        }

    /** Write to BOTH stores. Primary decides success; the mirror is best-effort. */
    private suspend fun editBoth(transform: (MutablePreferences) -> Unit): Boolean {
        // The primary edit is one atomic transaction. If it throws, nothing is mirrored, so this
        // call never puts a value in the backup that the primary rejected.
        val primary = runCatching { store.edit { transform(it) } }
        if (primary.isFailure) return false
        // The same transform runs a second time against the mirror, so it must only assign fixed
        // values and not depend on what each store already holds. The two edits are separate
        // transactions: a mirror failure leaves the stores out of step until a later save rewrites
        // those keys.
        runCatching { backup.edit { transform(it) } }   // mirror is best-effort, never fatal
            .onFailure { Log.w("GameRepository", "backup mirror write failed", it) }
        return primary.isSuccess
    }

    /**
     * Copies every key that [backup] has and [store] lacks into [store].
     */
    override suspend fun healFromBackup() {
        runCatching {
            // Both snapshots are taken once, up front. The edit below copies the mirror values
            // read here, not a fresh read.
            val primary = safeData(store).first()
            val mirror = safeData(backup).first()
            // A key the primary already holds is never overwritten. For example, a primary with no
            // best_score and a mirror holding 500 gets 500 copied, but a primary holding 300 keeps
            // 300. Keys outside Keys.ALL, such as shape keys for ids no longer in Shapes.ALL, are
            // not restored.
            val missing = Keys.ALL.filter { k -> k in mirror && k !in primary }
            // runCatching is inline, so this return leaves healFromBackup itself and skips the
            // edit when there is nothing to copy.
            if (missing.isEmpty()) return
            // Only the primary is edited, because the mirror already holds these values.
            store.edit { prefs ->
                for (key in missing) {
                    // The cast holds because each value is read and written through the same key,
                    // so it keeps the type that key was created with.
                    @Suppress("UNCHECKED_CAST")
                    val typed = key as Preferences.Key<Any>
                    mirror[typed]?.let { prefs[typed] = it }
                }
            }
        }
        // Best-effort: a heal failure is non-fatal (the loads still default sanely).
    }

    // Key names are the stored identifiers, so renaming one makes existing saves read as missing.
    // Shape keys embed the shape id, which gives each shape its own state, best and continues
    // entries.
    private object Keys {
        val STATE = stringPreferencesKey("game_state")
        val BEST = longPreferencesKey("best_score")
        val COINS = longPreferencesKey("coin_balance")
        val COIN_THRESHOLDS = intPreferencesKey("coin_thresholds_claimed")
        val CONTINUES_USED = intPreferencesKey("continues_used")
        val QUESTS = stringPreferencesKey("daily_quests")
        val THEME = stringPreferencesKey("theme_mode")
        val TILE_SET = stringPreferencesKey("tile_set")
        val ONBOARDING_SEEN = booleanPreferencesKey("onboarding_seen")
        val SETTINGS = stringPreferencesKey("app_settings")
        val PROFILE = stringPreferencesKey("profile")
        val STATS = stringPreferencesKey("player_stats")
        val OWNED_AVATARS = stringPreferencesKey("owned_avatars")
        val OWNED_SHAPES = stringPreferencesKey("owned_shapes")
        fun shapeState(id: String) = stringPreferencesKey("shape_state_$id")
        fun shapeBest(id: String) = longPreferencesKey("shape_best_$id")
        fun shapeContinues(id: String) = intPreferencesKey("shape_continues_$id")

        /** Every shape-mode key, derived from the registry (never a hand list). */
        private val SHAPE_KEYS: List<Preferences.Key<*>> =
            Shapes.ALL.flatMap { listOf(shapeState(it.id), shapeBest(it.id), shapeContinues(it.id)) }

        /** Every key the heal step restores. */
        val ALL: List<Preferences.Key<*>> = listOf(
            STATE, BEST, COINS, COIN_THRESHOLDS, CONTINUES_USED,
            QUESTS, THEME, TILE_SET, ONBOARDING_SEEN, SETTINGS, PROFILE, STATS, OWNED_AVATARS, OWNED_SHAPES,
        ) + SHAPE_KEYS
    }

    // Null when no run has been saved.
    override suspend fun loadState(): GameState? =
        safeData().first()[Keys.STATE]?.let(GameStateCodec::decode)

    // A best score that was never saved reads as 0.
    override suspend fun loadBest(): Long = safeData().first()[Keys.BEST] ?: 0L

    // Unlike the other counters, an absent coin balance stays null, so a caller can tell a balance
    // that was never saved from a saved 0.
    override suspend fun loadCoins(): Long? = safeData().first()[Keys.COINS]

    override suspend fun loadCoinThresholds(): Int =
        safeData().first()[Keys.COIN_THRESHOLDS] ?: 0

    override suspend fun loadContinuesUsed(): Int =
        safeData().first()[Keys.CONTINUES_USED] ?: 0

    override suspend fun saveContinuesUsed(count: Int): Boolean =
        runCatching { editBoth { it[Keys.CONTINUES_USED] = count } }.getOrDefault(false)

    // Encoding runs before editBoth, so an encode failure is caught here and nothing is written to
    // either store.
    override suspend fun save(state: GameState): Boolean = runCatching {
        val encoded = GameStateCodec.encode(state)
        // Run text, best, coins and thresholds change in one edit, so the primary never holds a
        // run whose best or coins disagree with it.
        editBoth {
            it[Keys.STATE] = encoded
            it[Keys.BEST] = state.best
            it[Keys.COINS] = state.coins
            it[Keys.COIN_THRESHOLDS] = state.coinThresholdsClaimed
        }
    }.getOrDefault(false)

    override suspend fun loadThemeMode(): String? = safeData().first()[Keys.THEME]

    override suspend fun saveThemeMode(mode: String): Boolean =
        runCatching { editBoth { it[Keys.THEME] = mode } }.getOrDefault(false)

    override suspend fun loadTileSet(): String? = safeData().first()[Keys.TILE_SET]

    override suspend fun saveTileSet(name: String): Boolean =
        runCatching { editBoth { it[Keys.TILE_SET] = name } }.getOrDefault(false)

    // Null rather than false when the flag was never written, so a caller can tell that case from
    // a saved false.
    override suspend fun loadOnboardingSeen(): Boolean? =
        safeData().first()[Keys.ONBOARDING_SEEN]

    override suspend fun saveOnboardingSeen(seen: Boolean): Boolean =
        runCatching { editBoth { it[Keys.ONBOARDING_SEEN] = seen } }.getOrDefault(false)

    // Missing settings fall back to AppSettings() defaults. Profile and stats below follow the
    // same pattern with their own defaults.
    override suspend fun loadSettings(): AppSettings =
        safeData().first()[Keys.SETTINGS]?.let(AppSettingsCodec::decode) ?: AppSettings()

    override suspend fun saveSettings(settings: AppSettings): Boolean = runCatching {
        val encoded = AppSettingsCodec.encode(settings)
        // Write to both stores.
        editBoth { it[Keys.SETTINGS] = encoded }
    }.getOrDefault(false)

    override suspend fun loadProfile(): Profile =
        safeData().first()[Keys.PROFILE]?.let(ProfileCodec::decode) ?: Profile()

    override suspend fun saveProfile(profile: Profile): Boolean = runCatching {
        val encoded = ProfileCodec.encode(profile)
        editBoth { it[Keys.PROFILE] = encoded }
    }.getOrDefault(false)

    override suspend fun loadStats(): PlayerStats =
        safeData().first()[Keys.STATS]?.let(PlayerStatsCodec::decode) ?: PlayerStats()

    override suspend fun saveStats(stats: PlayerStats): Boolean = runCatching {
        val encoded = PlayerStatsCodec.encode(stats)
        editBoth { it[Keys.STATS] = encoded }
    }.getOrDefault(false)

    override suspend fun loadOwnedAvatars(): Set<Int> {
        val raw = safeData().first()[Keys.OWNED_AVATARS] ?: return emptySet()
        // Entries are trimmed and any that are not integers are dropped, so "3, 7,x" loads as {3,
        // 7}. Duplicates collapse in the set.
        return raw.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
    }

    override suspend fun saveOwnedAvatars(ids: Set<Int>): Boolean = runCatching {
        // Sorting makes the stored text the same for equal sets; for example, {7, 3} is stored as
        // "3,7".
        val encoded = ids.sorted().joinToString(",")
        editBoth { it[Keys.OWNED_AVATARS] = encoded }
    }.getOrDefault(false)

    // Null when no quest state has been saved.
    override suspend fun loadQuests(): DailyQuests? =
        safeData().first()[Keys.QUESTS]?.let(QuestStateCodec::decode)

    override suspend fun saveQuests(daily: DailyQuests): Boolean = runCatching {
        val encoded = QuestStateCodec.encode(daily)
        editBoth { it[Keys.QUESTS] = encoded }
    }.getOrDefault(false)

    // Game and quest state share one edit, so this call never leaves the primary holding one
    // without the other.
    override suspend fun saveGameAndQuests(state: GameState, daily: DailyQuests): Boolean = runCatching {
        val encodedGame = GameStateCodec.encode(state)
        val encodedQuests = QuestStateCodec.encode(daily)
        // One atomic edit, mirrored to both stores.
        editBoth {
            it[Keys.STATE] = encodedGame
            it[Keys.BEST] = state.best
            it[Keys.COINS] = state.coins
            it[Keys.COIN_THRESHOLDS] = state.coinThresholdsClaimed
            it[Keys.QUESTS] = encodedQuests
        }
    }.getOrDefault(false)

    // Each shape id has its own saved run, separate from the main run under game_state.
    override suspend fun loadShapeRun(id: String): GameState? =
        safeData().first()[Keys.shapeState(id)]?.let(GameStateCodec::decode)

    override suspend fun saveShapeRun(id: String, state: GameState): Boolean = runCatching {
        val encoded = GameStateCodec.encode(state)
        editBoth { writeShapeRun(it, id, state, encoded) }
    }.getOrDefault(false)

    override suspend fun saveShapeRunAndQuests(
        id: String,
        state: GameState,
        daily: DailyQuests,
    ): Boolean = runCatching {
        val encoded = GameStateCodec.encode(state)
        val encodedQuests = QuestStateCodec.encode(daily)
        editBoth {
            writeShapeRun(it, id, state, encoded)
            it[Keys.QUESTS] = encodedQuests
        }
    }.getOrDefault(false)

    /**
     * The shared shape-run write used by [saveShapeRun] and [saveShapeRunAndQuests].
     */
    private fun writeShapeRun(
        prefs: MutablePreferences,
        id: String,
        state: GameState,
        encoded: String,
    ) {
        // Only the state and best are stored per shape. Coins go to the same global key the main
        // run uses, and coin thresholds are not written here.
        prefs[Keys.shapeState(id)] = encoded
        prefs[Keys.shapeBest(id)] = state.best
        prefs[Keys.COINS] = state.coins
    }

    // Only shapes in the Shapes.ALL registry are looked up. A shape with no saved best is left out
    // of the map rather than mapped to 0.
    override suspend fun loadShapeBests(): Map<String, Long> {
        val prefs = safeData().first()
        return Shapes.ALL.mapNotNull { shape ->
            prefs[Keys.shapeBest(shape.id)]?.let { shape.id to it }
        }.toMap()
    }

    // Defaults to 0 when this shape has no saved count.
    override suspend fun loadShapeContinuesUsed(id: String): Int =
        safeData().first()[Keys.shapeContinues(id)] ?: 0

    override suspend fun saveShapeContinuesUsed(id: String, count: Int): Boolean =
        runCatching { editBoth { it[Keys.shapeContinues(id)] = count } }.getOrDefault(false)

    override suspend fun loadOwnedShapes(): Set<String> {
        val raw = safeData().first()[Keys.OWNED_SHAPES] ?: return emptySet()
        // Entries are trimmed and blank ones dropped, so "a, b,,c" loads as {a, b, c}.
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    override suspend fun saveOwnedShapes(ids: Set<String>): Boolean = runCatching {
        // Sorted like the avatar list, so equal sets store identical text.
        val encoded = ids.sorted().joinToString(",")
        editBoth { it[Keys.OWNED_SHAPES] = encoded }
    }.getOrDefault(false)
}
