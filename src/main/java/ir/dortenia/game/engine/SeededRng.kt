package ir.dortenia.game.engine

import kotlin.random.Random

/** [Rng] backed by a seeded [Random]. */
class SeededRng(seed: Long) : Rng {
    /**
     * The same seed always yields the same sequence of values.
     */
    private val random = Random(seed)
    override fun nextInt(bound: Int): Int = random.nextInt(bound)
}
