package ir.dortenia.game.engine

import kotlin.math.PI
import kotlin.math.sin

/**
 * All the tunable knobs of a playthrough, in one immutable place.
 *
 * The engine retires a column every [retireEveryNPromotions]-th promotion.
 */
data class GameRules(
    /** Board width: the number of columns. */
    val columns: Int,
    /** Number of board rows. */
    val rows: Int,
    /** The smallest active value at the start of a playthrough. */
    val initialActiveMin: Long,
    /** Spawn window width in distinct levels, counted upward from the current active minimum. */
    val spawnWindowWidth: Int,
    /**
     * Spawn weights of the levels in the window, index 0 = the smallest level (always >= 1 so
     * every level stays reachable — relative weighting, not a hard floor/ceiling).
     */
    val spawnWeights: List<Int>,
    /** The first goal; it must lie above [initialActiveMin]. */
    val firstGoal: Long,
    /** How much the goal grows each stage (at least 2x). */
    val goalMultiplier: Long,
    /** Coin threshold n lies at `coinThresholdBaseGap * n * (n + 1) / 2` points. */
    val coinThresholdBaseGap: Long,
    /** Coins granted per reached threshold. */
    val coinRewardPerThreshold: Int,
    /** A column is retired every N-th promotion. */
    val retireEveryNPromotions: Int = 2,
    /**
     * The harder counterpart of [spawnWeights] — same one-entry-per-level shape, every entry
     * >= 1. Defaults to [spawnWeights] itself (no extra hardening).
     */
    val hardSpawnWeights: List<Int> = spawnWeights,
    /** The ceiling of the difficulty factor; 1.0 means no scaling at all. */
    val difficultyFactorMax: Double = 2.0,
    /** The score at which the score-based difficulty reaches half of its range. */
    val difficultyScoreK: Long = 1500L,
    /** Relief never pushes the difficulty below this floor. */
    val difficultyReliefFloor: Double = 1.6,
    /** Extra spawn levels, each unlocked once the difficulty reaches its activation factor. */
    val spawnWidening: List<SpawnWideningBand> = emptyList(),
    /** Score span of one full difficulty oscillation (0 = off). */
    val oscillationWavelengthScore: Long = 0L,
    /** Amplitude of the difficulty oscillation (0 = off). */
    val oscillationAmplitude: Double = 0.0,
) {
    init {
        require(rows >= 1) { "rows must be positive" }
        require(columns >= 2) { "need at least two columns so a horizontal pair can always exist" }
        require(initialActiveMin >= 2) { "the smallest active value must be at least 2" }
        require(spawnWindowWidth >= 1) { "the spawn window needs at least one level" }
        // Spawn weights are indexed by window level, so the size must match the width exactly.
        require(spawnWeights.size == spawnWindowWidth) {
            "spawnWeights must have one entry per window level"
        }
        require(spawnWeights.all { it >= 1 }) {
            "spawn weights must be positive (every level stays reachable)"
        }
        require(hardSpawnWeights.size == spawnWindowWidth) {
            "hardSpawnWeights must have one entry per window level"
        }
        require(hardSpawnWeights.all { it >= 1 }) {
            "hard spawn weights must be positive (every level stays reachable)"
        }
        require(difficultyFactorMax >= 1.0) { "difficultyFactorMax must be at least 1.0" }
        require(difficultyScoreK > 0) { "difficultyScoreK must be positive" }
        // The floor is bounded by max so the clamp in applyRelief always has a valid range.
        require(1.0 <= difficultyReliefFloor && difficultyReliefFloor <= difficultyFactorMax) {
            "relief floor must be within [1.0, max]"
        }
        spawnWidening.forEachIndexed { i, band ->
            // each band adds exactly one level on top of the previous one
            val expected = spawnWindowWidth + i + 1
            require(band.easy.size == expected && band.hard.size == expected) {
                "spawnWidening[$i] must have $expected weights (one extra level per band)"
            }
            require(band.easy.all { it >= 1 } && band.hard.all { it >= 1 }) {
                "spawnWidening[$i] weights must be positive (every level stays reachable)"
            }
            // Activation must exceed 1.0, so the starting difficulty of 1.0 never widens the
            // window. It must also be reachable at the maximum factor.
            require(band.activationFactor > 1.0 && band.activationFactor <= difficultyFactorMax) {
                "spawnWidening[$i] activationFactor must be within (1.0, difficultyFactorMax]"
            }
            if (i > 0) {
                require(band.activationFactor > spawnWidening[i - 1].activationFactor) {
                    "spawnWidening activation factors must strictly increase"
                }
            }
        }
        require(oscillationWavelengthScore >= 0) { "oscillation wavelength must be non-negative (0 = off)" }
        require(oscillationAmplitude >= 0.0) { "oscillation amplitude must be non-negative (0 = off)" }
        require(firstGoal > initialActiveMin) { "the first goal must be above the starting value" }
        require(goalMultiplier >= 2) { "the goal must grow by at least 2x per stage" }
        require(coinThresholdBaseGap > 0) { "the coin threshold gap must be positive" }
        require(retireEveryNPromotions >= 1) { "retirement must happen at least every promotion" }
        require(coinRewardPerThreshold >= 0) { "the coin reward must be non-negative" }
    }

    /** Score-based difficulty: rises from 1.0 toward [difficultyFactorMax] as the score grows. */
    fun scoreDifficulty(score: Long): Double {
        // Negative scores count as 0, giving the minimum factor of 1.0.
        val s = score.coerceAtLeast(0L).toDouble()
        // This is a saturating curve: at score == difficultyScoreK the factor is exactly halfway.
        // With a max of 2.0 and K = 1500, a score of 1500 gives 1.5.
        return (difficultyFactorMax - 1.0) * (s / (difficultyScoreK + s)) + 1.0
    }

    /** Lowers the difficulty by [reliefDelta], but never below [difficultyReliefFloor]. */
    fun applyRelief(scoreDifficulty: Double, reliefDelta: Double): Double {
        // An input already at or below the floor is returned unchanged, so relief never lifts a
        // low difficulty up to the floor.
        if (reliefDelta <= 0.0 || scoreDifficulty <= difficultyReliefFloor) return scoreDifficulty
        // The upper bound is the input itself, so relief can only lower the difficulty. With a
        // floor of 1.6, an input of 1.9 and a delta of 0.5, the result is clamped to 1.6.
        return (scoreDifficulty - reliefDelta).coerceIn(difficultyReliefFloor, scoreDifficulty)
    }

    /** A sine wave over the score added to the difficulty; 0 when turned off. */
    fun oscillation(score: Long): Double {
        if (oscillationAmplitude <= 0.0 || oscillationWavelengthScore <= 0L) return 0.0
        // One wavelength of score is one full turn. With a wavelength of 1000, a score of 250
        // gives a phase of pi/2, which is the full positive amplitude.
        val phase = score.coerceAtLeast(0L) * (2 * PI) / oscillationWavelengthScore
        return oscillationAmplitude * sin(phase)
    }

    /**
     * The oscillation is added first and the sum is clamped to [1.0, max] before relief runs. The
     * floor is validated to lie in [1.0, max], so the result stays within that range too.
     */
    fun effectiveDifficulty(score: Long, reliefDelta: Double = 0.0): Double =
        applyRelief(
            (scoreDifficulty(score) + oscillation(score)).coerceIn(1.0, difficultyFactorMax),
            reliefDelta,
        )

    /** The widest spawn window any difficulty can unlock. */
    val maxSpawnWidth: Int
        get() = spawnWindowWidth + spawnWidening.size

    /** The spawn window width unlocked at the given difficulty factor. */
    fun spawnWidthFor(widthFactor: Double): Int {
        var width = spawnWindowWidth
        for (band in spawnWidening) {
            // Stopping at the first band not reached relies on the activation factors strictly
            // increasing, which init enforces.
            if (widthFactor >= band.activationFactor) width++ else break
        }
        return width
    }

    /** The largest active value the given active minimum exposes. */
    fun windowTop(activeMin: Long): Long = activeMin shl (spawnWindowWidth - 1)

    /**
     * Cumulative coin threshold n: reward number n comes at
     * `score >= coinThresholdBaseGap * n * (n + 1) / 2`, so the spacing grows b, 2b, 3b, ...
     */
    fun coinThreshold(n: Int): Long = coinThresholdBaseGap * n * (n + 1) / 2

    /** How many cumulative coin thresholds a score has reached (and so must be awarded by now). */
    fun coinThresholdsReached(score: Long): Int {
        var n = 0
        // Counts thresholds by stepping up from 1, so a negative score or one below
        // coinThresholdBaseGap yields 0. With a gap of 100, the thresholds are 100, 300 and 600,
        // so a score of 650 has reached 3.
        while (coinThreshold(n + 1) <= score) n++
        return n
    }
}
