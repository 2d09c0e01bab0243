package ir.dortenia.game.engine

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Picks the value of a newly spawned tile: [activeMin] doubled by a weighted random index.
 */
object SpawnLogic {

    /**
     * One roll. The easy/hard weight lists come from the rules, replaced by the last widening band
     * whose activation [widthFactor] has reached; the weights are then blended from easy toward
     * hard by how far [difficultyFactor] has gone toward the rules' maximum.
     */
    fun nextValue(
        activeMin: Long,
        rules: GameRules,
        rng: Rng,
        difficultyFactor: Double = 1.0,
        widthFactor: Double = difficultyFactor,
    ): Long {
        var easy = rules.spawnWeights
        var hard = rules.hardSpawnWeights
        val widening = rules.spawnWidening
        for (i in widening.indices) {
            val band = widening[i]
            if (widthFactor < band.activationFactor) break
            easy = band.easy
            hard = band.hard
        }
        val span = rules.difficultyFactorMax - 1.0
        // t runs 0 to 1; with a maximum of 3.0 and a factor of 2.0, t is 0.5 and each weight sits
        // halfway from easy to hard.
        val t = if (span <= 0.0) 0.0 else ((difficultyFactor - 1.0) / span).coerceIn(0.0, 1.0)
        var total = 0
        for (i in easy.indices) {
            total += weightAt(easy, hard, i, t)
        }
        // total is at least the list size because every weight is at least 1, so nextInt never
        // gets zero unless the easy list is empty.
        var draw = rng.nextInt(total)
        var index = 0
        // The loop stops before the last index, so any draw left over lands on the final weight
        // and the index never passes easy.lastIndex.
        while (index < easy.lastIndex) {
            val w = weightAt(easy, hard, index, t)
            if (draw < w) break
            draw -= w
            index++
        }
        // Shifting left doubles per step: an activeMin of 2 with index 3 gives 16.
        return activeMin shl index
    }

    /** The weight at [i], interpolated from [easy] to [hard] by [t], never below 1. */
    private fun weightAt(easy: List<Int>, hard: List<Int>, i: Int, t: Double): Int =
        (easy[i] + t * (hard[i] - easy[i])).roundToInt().coerceAtLeast(1)
}
