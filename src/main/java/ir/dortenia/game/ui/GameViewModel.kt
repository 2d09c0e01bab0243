package ir.dortenia.game.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.dortenia.game.App
import ir.dortenia.game.ads.NoOpRewardedAdController
import ir.dortenia.game.ads.RewardedAdController
import ir.dortenia.game.ads.RewardedOutcome
import ir.dortenia.game.config.LocalGameConfig
import ir.dortenia.game.config.PowerupCosts
import ir.dortenia.game.config.ProgressionTuning
import ir.dortenia.game.data.DataStoreGameRepository
import ir.dortenia.game.data.GameRepository
import ir.dortenia.game.data.RunSlot
import ir.dortenia.game.engine.BoardShape
import ir.dortenia.game.engine.GameEngine
import ir.dortenia.game.engine.GameState
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.engine.Position
import ir.dortenia.game.engine.SeededRng
import ir.dortenia.game.engine.Shapes
import ir.dortenia.game.net.CoinSinks
import ir.dortenia.game.net.GameAnalytics
import ir.dortenia.game.net.WalletSync
import ir.dortenia.game.onboarding.Onboarding
import ir.dortenia.game.profile.PlayerStats
import ir.dortenia.game.profile.Profile
import ir.dortenia.game.quest.DailyQuests
import ir.dortenia.game.quest.Difficulty
import ir.dortenia.game.quest.Quest
import ir.dortenia.game.quest.QuestConfig
import ir.dortenia.game.quest.QuestManager
import ir.dortenia.game.settings.AppSettings
import ir.dortenia.game.sound.NoOpSoundController
import ir.dortenia.game.sound.SoundController
import ir.dortenia.game.ui.theme.TileSet
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.pow
import kotlin.math.roundToInt

class GameViewModel(
    private val engine: GameEngine,
    internal val repository: GameRepository,
    private val powerupCosts: PowerupCosts,
    private val progressionTuning: ProgressionTuning,
    private val initialCoins: Long,
    private val questConfig: QuestConfig,
    private val walletSync: WalletSync? = null,
    private val sound: SoundController = NoOpSoundController(),
    private val gameAnalytics: GameAnalytics? = null,
    private val rewardedAds: RewardedAdController? = null,
    private val shapeUnlockPrices: Map<String, Int> = emptyMap(),
    private val logDebug: (tag: String, msg: String) -> Unit = { _, _ -> },
) : ViewModel() {

    // Audio/haptics: cosmetic feedback. Haptics are NOT coin rewards; promotion stays the reward.
    var onHaptic: ((Haptic) -> Unit)? = null
    private fun haptic(effect: Haptic) {
        logDebug("DorteniaHaptic", "cue=${effect.name} sink=${if (onHaptic != null) "attached" else "NONE"}")
        onHaptic?.invoke(effect)
    }

    private val _state = MutableStateFlow<GameState?>(null)
    val state: StateFlow<GameState?> = _state.asStateFlow()

    private val _promotion = MutableStateFlow<Promotion?>(null)
    val promotion: StateFlow<Promotion?> = _promotion.asStateFlow()

    private val _coinReward = MutableStateFlow<CoinReward?>(null)
    val coinReward: StateFlow<CoinReward?> = _coinReward.asStateFlow()

    private val _gameOver = MutableStateFlow<GameOver?>(null)
    val gameOver: StateFlow<GameOver?> = _gameOver.asStateFlow()

    // Shown when a merge creates a NEW best tile before the stage goal
    // (2× going up, half going down).
    private val _newBlock = MutableStateFlow<NewBlock?>(null)
    val newBlock: StateFlow<NewBlock?> = _newBlock.asStateFlow()

    private val _quests = MutableStateFlow<DailyQuests?>(null)
    val quests: StateFlow<DailyQuests?> = _quests.asStateFlow()

    private val _questReward = MutableStateFlow<QuestReward?>(null)
    val questReward: StateFlow<QuestReward?> = _questReward.asStateFlow()

    // Null until the initial DataStore load completes — distinguishes "not yet loaded" from a real
    // "not seen yet" so onboarding can't flash open for returning players on launch.
    private val _onboardingSeen = MutableStateFlow<Boolean?>(null)
    val onboardingSeen: StateFlow<Boolean?> = _onboardingSeen.asStateFlow()

    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val _profile = MutableStateFlow(Profile())
    val profile: StateFlow<Profile> = _profile.asStateFlow()

    private val _stats = MutableStateFlow(PlayerStats())
    val stats: StateFlow<PlayerStats> = _stats.asStateFlow()

    // Avatar ids bought with coins. Free avatars are always unlocked; this holds only the purchased ones.
    private val _ownedAvatars = MutableStateFlow<Set<Int>>(emptySet())
    val ownedAvatars: StateFlow<Set<Int>> = _ownedAvatars.asStateFlow()

    // Which run (Classic or a board shape) the live `state` belongs to, and which
    // shapes the player owns / has progress on. Each convertible run keeps its own saved slot; switching
    // persists the current run, loads the target's, and lets the coin balance float across all.
    private val _activeSlot = MutableStateFlow<RunSlot>(RunSlot.Classic)
    val activeSlot: StateFlow<RunSlot> = _activeSlot.asStateFlow()
    private val _ownedShapes = MutableStateFlow<Set<String>>(emptySet())
    val ownedShapes: StateFlow<Set<String>> = _ownedShapes.asStateFlow()
    private val _shapeBests = MutableStateFlow<Map<String, Long>>(emptyMap())
    val shapeBests: StateFlow<Map<String, Long>> = _shapeBests.asStateFlow()
    private val _shapesInProgress = MutableStateFlow<Set<String>>(emptySet())
    val shapesInProgress: StateFlow<Set<String>> = _shapesInProgress.asStateFlow()
    private val switchLock = Mutex()

    // Classic best snapshotted when leaving Classic. A shape run has its own `best`, so while it is
    // active the live state can't tell the Classic best; this keeps classicBest() accurate.
    private var classicBestWhileAway = 0L

    // Per-run coin economy (reset each run).
    private var continuesUsed = 0

    private var reliefMergesRemaining = 0
    private var coinRewardSeq = 0L
    private var questRewardSeq = 0L
    private var gameOverSeq = 0L

    val powerUpCosts: PowerupCosts get() = powerupCosts

    /** Adopt the server's wallet balance as the live balance and persist it to the active run's slot. */
    suspend fun adoptServerBalance(newBalance: Long) {
        // Shares switchLock with activate(), so a server balance can't land while a slot switch is
        // halfway through and be written to the wrong slot.
        switchLock.withLock {
            val cur = _state.value
            // Equal balances skip both the state update and the write.
            if (cur != null && cur.coins != newBalance) {
                val updated = cur.copy(coins = newBalance)
                _state.value = updated
                persistTo(_activeSlot.value, updated)
            }
        }
    }

    /**
     * Pull the wallet's balance when the app returns to the foreground.
     * No-op without walletSync.
     */
    fun syncWalletOnResume() = walletSync?.requestSync()

    /** Hands server balances to this view model; kept so [onCleared] knows its own. */
    private val adoptOnMain: suspend (Long) -> Unit = ServerBalanceAdopter(this)::adopt

    /**
     * The wallet sync outlives this view model, so its callbacks into it go with it, unless a newer
     * view model has set its own.
     */
    override fun onCleared() {
        walletSync?.takeIf { it.onAdopt === adoptOnMain }?.apply { balanceProvider = null; onAdopt = null }
    }

    /** Local calendar day key (yyyy-MM-dd). */
    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Refresh quests when the local day rolls over. */
    fun refreshQuestsIfNewDay() {
        // Before quests load there is nothing to refresh.
        val cur = _quests.value ?: return
        val refreshed = QuestManager.refreshIfNeeded(cur, todayKey(), questConfig)
        // Reference comparison: only a new instance from refreshIfNeeded triggers a write.
        if (refreshed !== cur) {
            _quests.value = refreshed
            viewModelScope.launch { repository.saveQuests(refreshed) }
        }
    }

    private fun mutateQuests(transform: (List<Quest>) -> List<Quest>) {
        val cur = _quests.value ?: return
        val day = todayKey()
        // Rolls the day over first, so progress from a merge after midnight counts toward the new
        // day's quests.
        val refreshed = QuestManager.refreshIfNeeded(cur, day, questConfig)
        val updated = refreshed.copy(quests = transform(refreshed.quests))
        // Structural comparison: a transform that changes nothing skips the write.
        if (updated != cur) {
            _quests.value = updated
            viewModelScope.launch { repository.saveQuests(updated) }
        }
    }

    fun resolvePath(path: List<Position>) {
        // Tap guard: no merge is accepted while the promotion, new-block or game-over overlay is
        // up.
        if (_promotion.value != null || _newBlock.value != null || _gameOver.value != null) return
        val s = _state.value ?: return
        // Relief is read before the decrement below, so this merge still gets the share for the
        // current count.
        val r = engine.resolvePath(s, path, currentReliefDelta())
        if (!r.applied) return
        _state.value = r.state
        // One help usage was consumed if relief was active.
        if (reliefMergesRemaining > 0) reliefMergesRemaining--
        persistAsync(r.state)
        mutateQuests { prev ->
            val merged = QuestManager.onScore(
                QuestManager.onMerge(prev, r.resultValue, path.size),
                r.state.score,
            )
            // Coins earned count toward quests only when this merge crossed a coin threshold.
            if (r.coinsAwarded > 0) QuestManager.onCoinsEarned(merged, r.coinsAwarded) else merged
        }
        recordStat { it.recordTile(r.resultValue) }
        // Analytics: the progression-relevant merge state.
        gameAnalytics?.recordMaxTile(r.state.board.maxTile())
        gameAnalytics?.recordMerge(r.state.score, path.size, r.resultValue)
        // Feedback: cue a haptic per merge, escalating with path length; the sound controller
        // picks its own per-size sample. Purely cosmetic; the engine/promotion logic is untouched.
        haptic(ChainEscalation.mergeCue(path.size))
        sound.onMerge(path.size)
        if (r.coinsAwarded > 0) {
            _coinReward.value = CoinReward(r.coinsAwarded, ++coinRewardSeq)
            gameAnalytics?.recordCoinsEarned("score_threshold", r.coinsAwarded)
            scheduleWalletSync()
        }
        // Discover a new best non-goal tile → show the 2×/½ ceremony.
        if (r.isNewBestTile && r.resultValue >= NEW_BLOCK_MIN_VALUE && !r.goalReached) {
            // Example: a first 256 shows 256 with 128 below it and 512 above it.
            _newBlock.value = NewBlock(r.resultValue, r.resultValue / 2, r.resultValue * 2)
            haptic(Haptic.Strong) // heavier thud for the ceremony
        }
        // Goal takes precedence over game-over for the same merge.
        if (r.goalReached) {
            _promotion.value = promotionFor(r.state)
        } else if (r.gameOver) {
            // A run ended: close the stretch as a loss, mark that a continue was
            // offered at this board, then show the continue-or-give-up dialog.
            gameAnalytics?.recordLoss(r.state.score)
            gameAnalytics?.recordContinueOffered(r.state.score)
            showGameOver(r.state)
        }
    }

    private fun promotionFor(s: GameState): Promotion {
        val rules = engine.rules
        val best = s.bestTileThisRun
        // Retirement is described only when the engine says this promotion retires the current
        // minimum.
        val retiring = if (engine.willRetire(s)) {
            Retirement(
                s.activeMin,
                rules.windowTop(s.activeMin * 2L),
            )
        } else {
            null
        }
        return Promotion(
            NewBlock(
                best,
                best / 2,
                best * 2,
            ),
            retiring,
        )
    }

    /** Promotion animation finished — apply the promotion. */
    fun dismissPromotion() {
        val s = _state.value ?: return
        // Without a pending promotion this does nothing, so a second dismiss can't promote twice.
        if (_promotion.value == null) return
        val promoted = engine.promote(s)
        _state.value = promoted
        _promotion.value = null
        persistAsync(promoted)
        mutateQuests { QuestManager.onPromotion(it) }
        gameAnalytics?.recordPromotion()
        haptic(Haptic.Strong)
    }

    /** "New block" animation finished (2×/½ of your old best) — lower the tap-guard. */
    fun dismissNewBlock() {
        _newBlock.value = null
    }

    /** Coin-reward animation finished — lower the tap-guard. */
    fun dismissCoinReward() {
        _coinReward.value = null
    }

    fun newGame() {
        val s = _state.value ?: return
        // Close the stretch before wiping: this is a "restart" unless the board was already dead
        // (a "no_moves" game-over the player just hasn't acknowledged yet).
        val reason = if (PathRules.hasAnyValidMove(s.board)) "restart" else "no_moves"
        gameAnalytics?.endRound(reason, s.score, s.activeMin, s.stageGoal)
        // Fresh board; best, coins and the claimed coin thresholds carry over.
        val fresh = engine.newGame(
            s.best,
            s.coins,
            s.coinThresholdsClaimed,
            shapeOf(_activeSlot.value),
        )
        _state.value = fresh
        _promotion.value = null
        _gameOver.value = null // discard a pending game-over with its modals
        _coinReward.value = null
        resetRunEconomy()
        sound.onGameStart()
        // A fresh board starts a new analytics stretch.
        gameAnalytics?.beginRound()
        val slot = _activeSlot.value
        // The slot is captured before launching, so a later switch can't redirect this write. The
        // saved continue counter goes back to 0 with the fresh board.
        viewModelScope.launch { persistTo(slot, fresh); saveContinuesUsed(slot, 0) }
        recordStat { it.recordGameStarted() }
    }

    /** "Give up" was confirmed on the game-over dialog — the stretch ends. */
    fun giveUp() {
        val s = _state.value ?: return
        // Only counts as giving up while the game-over dialog is showing.
        if (_gameOver.value == null) return
        gameAnalytics?.endRound("no_moves", s.score, s.activeMin, s.stageGoal)
    }

    private fun resetRunEconomy() {
        reliefMergesRemaining = 0
        continuesUsed = 0
    }

    fun continueRun(): Boolean {
        // Continuing is only possible while the game-over dialog is up.
        if (_gameOver.value == null) return false
        val s = _state.value ?: return false
        // The cost is read before the increment, so the first continue costs the base price.
        val cost = currentContinueCost()
        // A null from the engine means the continue didn't happen (for example, not enough coins).
        // Nothing is charged or counted then.
        val resumed = engine.continueRun(s, cost, currentReliefDelta()) ?: return false
        _state.value = resumed
        continuesUsed++
        gameAnalytics?.recordContinue()
        gameAnalytics?.recordContinueTaken("coins", s.score, cost)
        gameAnalytics?.recordCoinSpent("continue", cost)

        _gameOver.value = null

        // Slot and count are captured now, so the coroutine saves the values from this continue
        // even if a switch follows.
        val slot = _activeSlot.value
        val used = continuesUsed
        viewModelScope.launch { persistTo(slot, resumed); saveContinuesUsed(slot, used) }
        haptic(Haptic.Strong)
        scheduleWalletSync()
        return true
    }

    // True only while the game-over dialog is up and the ad controller reports support.
    fun rewardedContinueReady() =
        _gameOver.value != null && rewardedAds?.isSupported == true

    /** Warm the ad cache — called when the game-over dialog opens. */
    fun preloadRewardedAd() {
        rewardedAds?.preload()
    }

    /** "Watch ad" on the game-over dialog: a completed reward resumes the run for free.
     *  [onResult](continued, outcome) — continued=true only on a completed reward + resume. */
    fun continueWithAd(onResult: (Boolean, RewardedOutcome) -> Unit) {
        val ads = rewardedAds
        // Dialog no longer showing or no ad controller: decline quietly.
        if (_gameOver.value == null || ads == null) {
            onResult(false, RewardedOutcome.Unavailable)
            return
        }
        ads.show("continue") { outcome ->
            onResult(
                // Rewarded only completes a resume; any other outcome leaves the dialog as it was.
                if (outcome == RewardedOutcome.Rewarded) resumeFreeContinue() else false,
                outcome,
            )
        }
    }

    /** The free resume paid for by an ad: the same resume as the coin path minus the charge
     *  and the continue tally. Coins untouched. */
    private fun resumeFreeContinue(): Boolean {
        // Checked again after the ad, because the dialog may have closed or the board changed
        // while the ad played.
        if (_gameOver.value == null) return false
        val s = _state.value ?: return false

        // Cost 0 and no change to continuesUsed, so the next coin continue keeps its price.
        val resumed = engine.continueRun(s, 0, currentReliefDelta()) ?: return false
        _state.value = resumed

        gameAnalytics?.recordContinue()
        gameAnalytics?.recordContinueTaken("ad", s.score, 0)
        _gameOver.value = null
        persistAsync(resumed)
        haptic(Haptic.Strong)
        scheduleWalletSync()
        return true
    }

    /** Debug only: force the game-over dialog for the current board. */
    fun debugForceGameOver() {
        val s = _state.value ?: return
        showGameOver(s)
    }

    private fun showGameOver(s: GameState) {
        // Warms the ad before the dialog is published, so "watch ad" is more likely ready.
        rewardedAds?.preload()

        // The increasing sequence number makes two game-overs with the same score distinct values,
        // so the StateFlow emits both.
        _gameOver.value = GameOver(s.score, currentContinueCost(), ++gameOverSeq)
    }

    private fun currentReliefDelta(): Double {
        if (reliefMergesRemaining <= 0) return 0.0
        // Relief fades linearly over the remaining merges. Example: reliefDeltaPerHelp 0.2,
        // reliefRecoveryMerges 5, 3 merges left gives 0.2 × 3/5 = 0.12.
        return progressionTuning.reliefDeltaPerHelp * (reliefMergesRemaining.toDouble() / progressionTuning.reliefRecoveryMerges.toDouble())
    }

    private fun currentContinueCost(): Int {
        return escalate(
            base = progressionTuning.continueBaseCost,
            multiplier = progressionTuning.continueCostMultiplier,
            steps = continuesUsed,
        )
    }

    private fun escalate(base: Int, multiplier: Double, steps: Int): Int =
        (base * multiplier.pow(steps)).roundToInt()

    /** Score of the next coin milestone above the current score (for the "next coin" HUD). */
    fun nextCoinMilestone(score: Long): Long {
        // The milestone index reached at this score; the next one is index + 1.
        val claimed = engine.rules.coinThresholdsReached(score)
        return engine.rules.coinThreshold(claimed + 1)
    }

    /** Score of the last coin milestone reached by the current score. */
    fun prevCoinMilestone(score: Long): Long {
        val claimed = engine.rules.coinThresholdsReached(score)
        return engine.rules.coinThreshold(claimed)
    }

    /**
     * Hammer: destroy tile at [pos] (cost: powerupCosts.hammer; each help charge relieves pity).
     * Returns whether it happened.
     */
    fun useHammer(pos: Position): Boolean {
        return applyPowerUp(PowerUp.Hammer, sound::onHammer) { s, cost, delta -> engine.useHammer(s, pos, cost, delta) }
    }

    /** Swap: exchange the two tiles at [a] and [b] (cost: powerupCosts.swap; each help charge relieves pity). */
    fun useSwap(a: Position, b: Position): Boolean {
        return applyPowerUp(PowerUp.Swap, sound::onSwap) { s, cost, delta -> engine.useSwap(s, a, b, cost, delta) }
    }

    /**
     * Magnet: apply the magnet at [pos] (cost: powerupCosts.magnet; each help charge relieves pity).
     * Returns whether it happened.
     */
    fun useMagnet(pos: Position): Boolean {
        return applyPowerUp(PowerUp.Magnet, sound::onMagnet) { s, cost, delta -> engine.useMagnet(s, pos, cost, delta) }
    }

    private inline fun applyPowerUp(
        type: PowerUp,
        sfx: () -> Unit,
        transform: (GameState, cost: Int, reliefDelta: Double) -> GameState?,
    ): Boolean {
        // Same tap guard as resolvePath: no power-up under any overlay. Returns false so the UI
        // knows nothing happened.
        if (_promotion.value != null || _newBlock.value != null || _gameOver.value != null) return false
        val s = _state.value ?: return false;
        val cost = powerupCosts.costOf(type);
        // The engine gets the full per-help relief here, not the fading value from
        // currentReliefDelta().
        val next = transform(s, cost, progressionTuning.reliefDeltaPerHelp) ?: return false
        _state.value = next
        // A power-up rewrites the board without merging, so its max tile is only visible here — record it.
        gameAnalytics?.recordMaxTile(next.board.maxTile())
        gameAnalytics?.recordPowerUpUsed(type.name, cost)
        // A power-up spend is a coin sink.
        gameAnalytics?.recordCoinSpent(CoinSinks.powerUp(type.name), cost)
        // A power-up refills the relief window to its full merge count; the merges that follow
        // then fade it out.
        reliefMergesRemaining = progressionTuning.reliefRecoveryMerges
        persistAsync(next)
        mutateQuests { QuestManager.onPowerUpUsed(it) }
        haptic(Haptic.Strong)
        sfx()
        scheduleWalletSync()
        return true
    }

    /** Claim a completed quest by index. */
    fun claimQuest(index: Int) {
        // Both quests and game state must be loaded; before init finishes this does nothing.
        val s = _quests.value ?: return
        val cur = _state.value ?: return

        val result = QuestManager.claim(s.quests, index, questConfig)
        // A zero award means nothing was claimable at this index, so nothing changes.
        if (result.coinsAwarded <= 0) return
        val updated = s.copy(quests = result.quests)
        val newState = cur.copy(coins = cur.coins + result.coinsAwarded)

        _quests.value = updated;
        _state.value = newState;
        val slot = _activeSlot.value
        viewModelScope.launch { ClaimQuestSave(slot, this@GameViewModel, newState, updated).run() }
        recordStat { it.recordQuestClaimed() }
        // Reads the difficulty from the pre-claim list captured in s.
        gameAnalytics?.recordQuestClaimed(s.quests[index].difficulty.name, result.coinsAwarded)
        gameAnalytics?.recordCoinsEarned("quest", result.coinsAwarded)
        // Dismissable toast cue — the player acknowledges it.
        _questReward.value = QuestReward(result.coinsAwarded, ++questRewardSeq)
        haptic(Haptic.Strong)
        scheduleWalletSync()
    }

    fun dismissQuestReward() {
        _questReward.value = null
    }

    /** Reward preview for the quest card (config-driven). */
    fun questRewardCoins(difficulty: Difficulty): Int =
        questConfig.reward(difficulty)

    // Theme preference: persisted.
    private val _themeMode = MutableStateFlow(ThemeMode.System)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    fun setThemeMode(mode: ThemeMode) {
        if (_themeMode.value == mode) return
        _themeMode.value = mode
        viewModelScope.launch { repository.saveThemeMode(mode.name) }
    }

    // Tile appearance: the selected set is persisted, but selecting it needs its unlock at the Classic best.
    private val _tileSet = MutableStateFlow(TileSet.Classic)
    val tileSet: StateFlow<TileSet> = _tileSet.asStateFlow()

    /** The Classic run's best: live while Classic is active, otherwise the snapshot taken on leaving it. */
    fun classicBest(): Long =
        if (_activeSlot.value == RunSlot.Classic) _state.value?.best ?: 0L else classicBestWhileAway

    fun setTileSet(set: TileSet) {
        // A locked set or the current set is ignored; unlocks are judged against the Classic best
        // even while a shape run is active.
        if (!set.isUnlockedAt(classicBest()) || _tileSet.value == set) return
        _tileSet.value = set
        viewModelScope.launch { repository.saveTileSet(set.name) }
    }

    // Settings: each toggle is persisted and takes effect live.
    fun setMusic(on: Boolean) = updateSettings { it.copy(music = on) }
    fun setSound(on: Boolean) = updateSettings { it.copy(sound = on) }
    fun setHaptics(on: Boolean) = updateSettings { it.copy(haptics = on) }
    fun setReduceMotion(on: Boolean) = updateSettings { it.copy(reduceMotion = on) }

    private fun updateSettings(transform: (AppSettings) -> AppSettings) {
        val updated = transform(_settings.value)
        // An unchanged value skips the controller calls and the DataStore write.
        if (updated == _settings.value) return
        _settings.value = updated;
        // settings went live: music/sound take effect immediately through the controller
        sound.setMusicEnabled(updated.music)
        sound.setSoundEnabled(updated.sound)
        viewModelScope.launch { repository.saveSettings(updated) }
    }

    /** Take this avatar id if it's unlocked (free or bought) — no-op on a locked
     *  purchasable, so no entry point can bypass the coin unlock. */
    fun setAvatar(avatarId: Int) {
        if (!isAvatarUnlocked(avatarId)) return
        updateProfile { it.copy(avatarId = avatarId) }
    }

    /** Unlocked = its price is 0 OR it's been bought. Drives the locked-card overlay + the setAvatar gate. */
    fun isAvatarUnlocked(avatarId: Int): Boolean =
        avatarPrice(avatarId) == 0 || avatarId in _ownedAvatars.value

    /**
     * Buy a purchasable avatar with coins: debits, records ownership, and SELECTS it in one call.
     * Returns true iff a purchase happened (not purchasable / already owned / can't afford → false).
     */
    fun unlockAvatar(avatarId: Int): Boolean {
        val price = avatarPrice(avatarId)
        // Free avatars (price 0) and ones already owned are not sold.
        if (price <= 0 || avatarId in _ownedAvatars.value) return false
        val s = _state.value ?: return false
        if (s.coins < price) return false

        // Ownership is recorded after the balance check above; the debit follows in spendCoins.
        val updated = _ownedAvatars.value + avatarId
        _ownedAvatars.value = updated
        viewModelScope.launch { repository.saveOwnedAvatars(updated) }
        spendCoins(price)
        gameAnalytics?.recordCoinSpent("avatar", price)
        updateProfile { it.copy(avatarId = avatarId) }
        haptic(Haptic.Strong)
        return true
    }

    fun setDisplayName(name: String) = updateProfile { it.copy(name = name) }

    // Guard-first, same shape as updateSettings: no-op updates (unchanged value, e.g. a re-set of the
    // same name) don't rewrite DataStore.
    private fun updateProfile(transform: (Profile) -> Profile) {
        val updated = transform(_profile.value)
        if (updated == _profile.value) return
        _profile.value = updated
        viewModelScope.launch { repository.saveProfile(updated) }
    }

    // Lifetime stats — same guard-first shape as updateProfile: no-op recordings never rewrite DataStore.
    private fun recordStat(transform: (PlayerStats) -> PlayerStats) {
        val updated = transform(_stats.value)
        if (updated == _stats.value) return
        _stats.value = updated
        viewModelScope.launch { repository.saveStats(updated) }
    }

    // Called when the onboarding tutorial is closed; skips the write if already recorded.
    fun markOnboardingSeen() {
        // Skips the write when already true. A null, still-loading value does write.
        if (_onboardingSeen.value == true) return
        setOnboardingSeen(true)
    }

    /** Arm the onboarding tutorial again. Closing it calls markOnboardingSeen. */
    fun resetOnboarding() = setOnboardingSeen(false)

    private fun setOnboardingSeen(seen: Boolean) {
        _onboardingSeen.value = seen
        viewModelScope.launch { repository.saveOnboardingSeen(seen) }
    }

    /** Credit [amount] coins. */
    fun addCoins(amount: Int) {
        val cur = _state.value ?: return
        // Zero or negative amounts are ignored so this can't debit.
        if (amount <= 0) return
        val updated = cur.copy(coins = cur.coins + amount)
        _state.value = updated
        persistAsync(updated)
        scheduleWalletSync()
    }

    /** Spend [amount] coins. Returns false (no-op) if the balance can't cover it. */
    fun spendCoins(amount: Int): Boolean {
        val cur = _state.value ?: return false
        // Refuses rather than going negative: the balance must cover the full amount.
        if (amount <= 0 || cur.coins < amount) return false
        val updated = cur.copy(coins = cur.coins - amount)
        _state.value = updated
        persistAsync(updated)
        scheduleWalletSync()
        return true
    }

    private fun persistAsync(s: GameState) {
        // Slot captured at call time so the write goes to the run that produced s.
        val slot = _activeSlot.value
        viewModelScope.launch { persistTo(slot, s) }
    }

    /** Save [s] to the run's own slot (Classic slot vs a shape's per-run slot). */
    private suspend fun persistTo(slot: RunSlot, s: GameState) {
        when (slot) {
            RunSlot.Classic -> repository.save(s)
            is RunSlot.Shape -> {
                repository.saveShapeRun(slot.id, s)
                noteShapeProgress(slot.id, s)
            }
        }
    }

    /** Keep a shape's display best + in-progress marker in step with its slot. */
    private fun noteShapeProgress(id: String, s: GameState) {
        // The shown best only rises. A run with best 0 adds no entry.
        val newBest = maxOf(_shapeBests.value[id] ?: 0L, s.best)
        if (newBest > 0L) _shapeBests.value = _shapeBests.value + (id to newBest)
        _shapesInProgress.value =
            if (s.score > 0L) _shapesInProgress.value + id else _shapesInProgress.value - id
    }

    /** Save the continue-escalation counter to the run's own slot. */
    private suspend fun saveContinuesUsed(slot: RunSlot, n: Int) {
        when (slot) {
            RunSlot.Classic -> repository.saveContinuesUsed(n)
            is RunSlot.Shape -> repository.saveShapeContinuesUsed(slot.id, n)
        }
    }

    /** Load the continue-escalation counter from the run's own slot. */
    private suspend fun loadContinuesUsed(slot: RunSlot): Int =
        when (slot) {
            RunSlot.Classic -> repository.loadContinuesUsed()
            is RunSlot.Shape -> repository.loadShapeContinuesUsed(slot.id)
        }

    // Classic, or an id Shapes doesn't know, gives null, which means the default board.
    private fun shapeOf(slot: RunSlot): BoardShape? = (slot as? RunSlot.Shape)?.id?.let(Shapes::byId)

    /**
     * Restore the transient modals a saved board implies. Only the board is persisted, never modal
     * state, so a restored board at its stage goal or with no valid move would otherwise sit
     * in-game with no dialog.
     */
    private fun rearmRestoredModals(s: GameState) {
        // The promotion check comes first, so a board both at its goal and stuck shows the
        // promotion, not game-over.
        if (s.bestTileThisRun >= s.stageGoal) _promotion.value = promotionFor(s)
        else if (!PathRules.hasAnyValidMove(s.board)) showGameOver(s)
    }

    // ─── Convertible runs ─────────────────────────────────────────────
    // Each board shape is its own session slot; `state` always shows the ACTIVE slot's run.
    // Coins float across all of them; per-slot things (board, best, continue-escalation)
    // follow that slot. Switching persists the outgoing run first — no explicit save buttons.

    /** Free when the shape carries no price (same model as avatars). */
    fun shapePrice(id: String): Int = shapeUnlockPrices[id] ?: 0

    fun isShapeUnlocked(id: String): Boolean = shapePrice(id) == 0 || id in _ownedShapes.value

    /**
     * Buy a convertible shape with coins: debits, records ownership + the coin sink, haptic.
     * Purchase and play are separate acts.
     */
    fun unlockShape(id: String): Boolean {
        // Unknown shape ids are never sold.
        Shapes.byId(id) ?: return false
        val price = shapePrice(id)
        if (price <= 0 || id in _ownedShapes.value) return false
        val s = _state.value ?: return false
        if (s.coins < price) return false

        val updated = _ownedShapes.value + id
        _ownedShapes.value = updated
        viewModelScope.launch { repository.saveOwnedShapes(updated) }
        spendCoins(price)
        gameAnalytics?.recordCoinSpent("shape_unlock", price)
        haptic(Haptic.Strong)
        return true
    }

    /**
     * Enter this shape's session (resumes its slot, or fresh on a new one) — then run [onReady].
     * [fresh] starts a new game in the shape slot after switching. Locked shapes are a no-op.
     */
    fun playShape(
        id: String,
        fresh: Boolean = false,
        onReady: () -> Unit = {},
    ) {
        Shapes.byId(id) ?: return
        if (!isShapeUnlocked(id)) return
        viewModelScope.launch {
            // When the switch fails (no state yet, unknown shape) neither newGame nor onReady
            // runs.
            if (!activate(RunSlot.Shape(id))) return@launch

            // newGame runs after the switch so the fresh board uses the shape and saves into the
            // shape slot.
            if (fresh) newGame()

            onReady()
        }
    }

    /** Switch back to the Classic session (persists the shape run).
     *  [onReady] fires once Classic is live. */
    fun returnToClassic(onReady: () -> Unit = {}) {
        // Don't race the initial load: if it hasn't completed, go through activate(), which waits for it.
        if (_activeSlot.value == RunSlot.Classic && initJob?.isCompleted != false) {
            onReady()
            return
        }
        viewModelScope.launch {
            activate(RunSlot.Classic)
            onReady()
        }
    }

    /** The init coroutine's completion handle. [activate] joins it first so a public entry point
     *  can never read half-loaded state. */
    private var initJob: Job? = null

    private suspend fun activate(target: RunSlot): Boolean {
        // Waits for the init load, so a switch never reads or persists state that is only half
        // loaded.
        initJob?.join()
        return switchLock.withLock {
            // Already on the target: report success without persisting or reloading, so callers
            // still run their onReady.
            if (_activeSlot.value == target) return@withLock true

            val outgoing = _state.value ?: return@withLock false

            val targetShape = shapeOf(target)
            // An unknown shape id aborts before anything is persisted or changed.
            if (target is RunSlot.Shape && targetShape == null) return@withLock false

            // Persist the run we're leaving — its own slot, nothing lost.
            persistTo(_activeSlot.value, outgoing)

            // Leaving Classic: capture the Classic best before the shape run replaces the live state.
            if (_activeSlot.value == RunSlot.Classic) classicBestWhileAway = outgoing.best
            gameAnalytics?.switchRun(target.key)

            // The coin balance carries over to the target run.
            val coins = outgoing.coins
            val loaded =
                when (target) {
                    RunSlot.Classic -> repository.loadState()
                    is RunSlot.Shape -> repository.loadShapeRun(target.id)
                }

            // A loaded run keeps its board but takes the carried coin balance, so coins float
            // across slots.
            val next =
                loaded?.copy(coins = coins)
                    ?: when (target) {
                        RunSlot.Classic ->
                            engine.newGame(
                                repository.loadBest(),
                                coins,
                                repository.loadCoinThresholds(),
                            )
                        is RunSlot.Shape ->
                            engine.newGame(
                                _shapeBests.value[target.id] ?: 0L,
                                coins,
                                shape = targetShape,
                            )
                    }
            // Per-slot session state follows the slot: saved escalation, fresh relief.
            reliefMergesRemaining = 0
            // Escalation is read from the target slot only when that slot had a saved run; a newly
            // created run starts at 0 continues.
            continuesUsed = if (loaded == null) 0 else loadContinuesUsed(target)
            // Transient modals belong to the outgoing board; the new run has none of its own.
            _promotion.value = null
            _gameOver.value = null
            _newBlock.value = null
            _coinReward.value = null
            _activeSlot.value = target
            _state.value = next

            // A fresh run opens an analytics stretch; a restored board re-arms its implied modals.
            if (loaded == null) {
                // Skips beginRound when a round is already open, so switching slots doesn't start
                // overlapping rounds.
                val inFlight = gameAnalytics?.hasOpenRound() ?: false
                if (!inFlight) {
                    gameAnalytics?.beginRound()
                    if (target is RunSlot.Shape) {
                        recordStat { it.recordGameStarted() } // see newGame() — lifetime-stat start rule
                    }
                }
            } else {
                rearmRestoredModals(next)
            }
            true
        }
    }

    /**
     * IAP grant hook: a completed store grant changes the balance server-side, so pull the wallet
     * now rather than at the next foreground.
     */
    fun onIapGranted() {
        walletSync?.requestSync()
    }

    /** Request a debounced wallet sync after a local balance change. No-op without walletSync. */
    private fun scheduleWalletSync() = walletSync?.requestSyncDebounced()

    init {
        // Load everything persisted, then publish the restored (or a fresh) run.
        initJob = viewModelScope.launch {
            // Runs before any load, so every load below reads the repaired data.
            repository.healFromBackup()
            gameAnalytics?.restore()
            _themeMode.value = repository.loadThemeMode()
                ?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
                ?: ThemeMode.System
            _tileSet.value = TileSet.fromName(repository.loadTileSet())
            _onboardingSeen.value = Onboarding.seenFrom(repository.loadOnboardingSeen())
            _settings.value = repository.loadSettings()
            sound.setMusicEnabled(_settings.value.music)
            sound.setSoundEnabled(_settings.value.sound)
            _profile.value = repository.loadProfile()
            _stats.value = repository.loadStats()
            _ownedAvatars.value = repository.loadOwnedAvatars()
            _ownedShapes.value = repository.loadOwnedShapes()
            _shapeBests.value = repository.loadShapeBests()

            val saved = repository.loadState()
            val savedCoins = repository.loadCoins()
            val coins = savedCoins ?: initialCoins
            // The standalone coin record wins over the coins inside the saved board; the board's
            // own coins are used only when no standalone record exists, and initialCoins only when
            // neither exists.
            val initial = saved?.copy(coins = savedCoins ?: saved.coins)
                ?: engine.newGame(repository.loadBest(), coins, repository.loadCoinThresholds())

            val loadedQuests = repository.loadQuests()
            val refreshed = QuestManager.refreshIfNeeded(loadedQuests, todayKey(), questConfig)
            // The continue counter is restored only alongside a saved board. A fresh board always
            // starts at 0, so escalation never carries into a new run.
            continuesUsed = if (saved == null) 0 else repository.loadContinuesUsed()
            _quests.value = refreshed
            _state.value = initial
            if (saved != null) {
                // A restored board gets its modals back. Only a fresh board opens an analytics
                // round, and only if no round is already open, so a relaunch doesn't start a
                // second round.
                rearmRestoredModals(initial)
            } else if (gameAnalytics?.hasOpenRound() != true) {
                gameAnalytics?.beginRound()
            }
            // The rolled-over quests are written back only when the day actually changed.
            if (refreshed !== loadedQuests) repository.saveQuests(refreshed)

            // A shape is "in progress" when its saved run has a score.
            _shapesInProgress.value = Shapes.ALL
                .filter { (repository.loadShapeRun(it.id)?.score ?: 0L) > 0L }
                .map { it.id }
                .toSet()

            walletSync?.let { sync ->
                sync.balanceProvider = { (_state.value ?: initial).coins }
                // Routed through adoptServerBalance so server balances take the switch lock.
                sync.onAdopt = adoptOnMain
                sync.requestSync()
            }
        }
    }

    companion object {
        // New-block cue = "2× going up, half going down", starting at 128.
        const val NEW_BLOCK_MIN_VALUE = 128L

        fun factory(context: Context): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val config = LocalGameConfig()
                // Seeded from nanoTime, so each launch deals a different sequence.
                val engine = GameEngine(config.gameRules, SeededRng(System.nanoTime()))
                // When the application isn't App, every optional service falls back to null or a
                // no-op.
                val app = context.applicationContext as? App
                GameViewModel(
                    engine = engine,
                    repository = DataStoreGameRepository(context.applicationContext),
                    powerupCosts = config.powerupCosts,
                    progressionTuning = config.progressionTuning,
                    initialCoins = config.initialCoins,
                    questConfig = config.questConfig,
                    walletSync = app?.walletSync,
                    sound = app?.sound ?: NoOpSoundController(),
                    gameAnalytics = app?.gameAnalytics,
                    rewardedAds = app?.rewardedAds
                        ?: NoOpRewardedAdController(),
                    shapeUnlockPrices = config.shapeUnlockPrices,
                    logDebug = { tag, msg -> Log.d(tag, msg) },
                )
            }
        }
    }
}
