package ir.dortenia.game.engine

/** Random source abstraction. */
fun interface Rng {
    /** Returns a uniformly distributed integer in `[0, bound)`. */
    fun nextInt(bound: Int): Int
}
