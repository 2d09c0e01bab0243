package ir.dortenia.game.config

/**
 * Relief-loss tuning: the relief offset added per help use and the number of merges it takes to recover, plus the
 * coin pricing for continuing a run.
 */
data class ProgressionTuning(
    val reliefDeltaPerHelp: Double,
    val reliefRecoveryMerges: Int,
    val continueBaseCost: Int,
    val continueCostMultiplier: Double,
) {
    /**
     * Bad tuning fails at construction with IllegalArgumentException instead of surfacing later in
     * play.
     */
    init {
        require(reliefDeltaPerHelp >= 0.0) { "relief delta must be non-negative" }
        require(reliefRecoveryMerges >= 1) { "relief recovery must span at least one merge" }
        require(continueBaseCost >= 0) { "continue base cost must be non-negative" }
        // A multiplier of at least 1.0 keeps each continue no cheaper than the previous one. For
        // example, 100 becomes 200 at the shipped 2.0.
        require(continueCostMultiplier >= 1.0) { "continue cost multiplier must not shrink the price" }
    }
}
