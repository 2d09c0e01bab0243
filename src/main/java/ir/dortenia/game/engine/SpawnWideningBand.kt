package ir.dortenia.game.engine

/**
 * One step of the spawn-weight widening. Once the width factor reaches [activationFactor], [easy]
 * and [hard] replace the rules' spawn weights. Bands are checked in list order.
 */
data class SpawnWideningBand(
    val activationFactor: Double,
    val easy: List<Int>,
    val hard: List<Int>,
)
