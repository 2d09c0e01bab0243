/*
 * Supplies fixed balance values for every GameConfig member. Each value is built once when the
 * class is constructed and kept in a read-only property, so callers share one set of numbers for
 * the object's lifetime.
 */
package ir.dortenia.game.config

import ir.dortenia.game.engine.GameRules
import ir.dortenia.game.engine.SpawnWideningBand
import ir.dortenia.game.quest.Difficulty
import ir.dortenia.game.quest.QuestConfig
import ir.dortenia.game.quest.QuestType

/** The shipped [GameConfig]: every tunable number in one inspectable place. */
class LocalGameConfig : GameConfig {

    /**
     * Both per-band lists grow by one entry per band (7, 8, 9, 10), and the two lists in a band
     * always have equal length. spawnWeights and hardSpawnWeights each hold six entries.
     */
    override val gameRules = GameRules(
        columns = 5,
        rows = 7,
        initialActiveMin = 2L,
        spawnWindowWidth = 6,
        spawnWeights = listOf(34, 24, 17, 12, 8, 5),
        firstGoal = 2048L,
        goalMultiplier = 2L,
        coinThresholdBaseGap = 2000L,
        coinRewardPerThreshold = 10,
        hardSpawnWeights = listOf(26, 22, 18, 14, 11, 8),
        difficultyFactorMax = 2.0,
        difficultyScoreK = 1500L,
        difficultyReliefFloor = 1.6,
        // Ordered from easiest to hardest.
        spawnWidening = listOf(
            SpawnWideningBand(1.40, listOf(30, 22, 16, 12, 9, 7, 4), listOf(24, 21, 18, 14, 10, 7, 4)),
            SpawnWideningBand(1.70, listOf(27, 20, 15, 12, 9, 8, 5, 4), listOf(23, 20, 17, 13, 10, 7, 5, 3)),
            SpawnWideningBand(1.85, listOf(25, 19, 14, 11, 9, 8, 6, 5, 3), listOf(22, 19, 16, 13, 10, 8, 5, 4, 2)),
            SpawnWideningBand(1.93, listOf(23, 18, 13, 11, 9, 8, 6, 5, 4, 3), listOf(21, 18, 16, 13, 10, 8, 6, 4, 3, 2)),
        ),
        oscillationWavelengthScore = 3_000L,
        oscillationAmplitude = 0.08,
    )

    override val powerupCosts = PowerupCosts(hammer = 75, swap = 120, magnet = 250)

    /**
     * With 100 starting coins, the hammer at 75 is the only power-up a new player can afford; swap
     * at 120 and magnet at 250 need earned coins first.
     */
    override val initialCoins = 100L

    /**
     * Each quest type lists three targets in rising order, and the three Difficulty rewards of 20,
     * 40 and 80 coins each double the one before.
     */
    override val questConfig = QuestConfig(
        targets = mapOf(
            QuestType.MERGES_TODAY to listOf(10L, 20L, 40L),
            QuestType.SCORE_IN_RUN to listOf(1_000L, 5_000L, 20_000L),
            QuestType.CREATE_TILE to listOf(128L, 512L, 2_048L),
            QuestType.CHAIN_LENGTH to listOf(4L, 6L, 9L),
            QuestType.COINS_TODAY to listOf(10L, 20L, 30L),
            QuestType.POWERUPS_TODAY to listOf(1L, 3L, 6L),
            QuestType.PROMOTIONS_TODAY to listOf(1L, 2L, 4L),
        ),
        rewards = mapOf(Difficulty.Easy to 20, Difficulty.Medium to 40, Difficulty.Hard to 80),
    )

    /**
     * These values pass every require check in ProgressionTuning: 0.3 ≥ 0, 5 ≥ 1, 100 ≥ 0 and 2.0
     * ≥ 1.0. A change that breaks one throws IllegalArgumentException when LocalGameConfig is
     * constructed.
     */
    override val progressionTuning = ProgressionTuning(
        reliefDeltaPerHelp = 0.3,
        reliefRecoveryMerges = 5,
        continueBaseCost = 100,
        continueCostMultiplier = 2.0,
    )

    /**
     * After the three free starters, prices rise in list order from 300 to 1,200, so unlocking
     * every paid shape costs 4,850 coins in total.
     */
    override val shapeUnlockPrices: Map<String, Int> = mapOf(
        "heart" to 0, "diamond" to 0, "house" to 0, // free starters
        "mushroom" to 300,
        "cat" to 400,
        "tree" to 500,
        "drop" to 650,
        "fish" to 800,
        "crown" to 1_000,
        "rocket" to 1_200,
    )
}
