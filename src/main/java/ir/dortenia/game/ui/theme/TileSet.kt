package ir.dortenia.game.ui.theme

/**
 * The unlockable tile sets.
 *
 * A TileSet is not a new palette — it is a hue origin (plus chroma scale and lightness
 * offset) for the OKLCH generator in [TilePalette]. Each set unlocks at a best-score
 * threshold.
 */
enum class TileSet(
    /** The tile's hue ORIGIN on the OKLCH wheel (degrees). */
    val hueOrigin: Double,
    /** Best score required to equip (0 = always unlocked). */
    val unlockBest: Long,
    /** Saturation multiplier; Prism is pushed more saturated. */
    val chromaScale: Double = 1.0,
    /** Lightness offset. */
    val lightnessDelta: Double = 0.0,
) {
    /**
     * Classic's origin equals TilePalette.CLASSIC_HUE_ORIGIN_DEG, the default the palettes use.
     */
    Classic(hueOrigin = TilePalette.CLASSIC_HUE_ORIGIN_DEG, unlockBest = 0L),
    Aurora(hueOrigin = 90.0, unlockBest = 10_000L),
    /**
     * Thresholds are inclusive. A best of exactly 300,000 unlocks Prism.
     */
    Prism(hueOrigin = 165.0, unlockBest = 300_000L, chromaScale = 1.3, lightnessDelta = 0.03);

    /** True once the player's lifetime best has reached this set's threshold. */
    fun isUnlockedAt(best: Long): Boolean = best >= unlockBest

    /**
     * Sets are persisted by enum name. Renaming an entry makes saved choices fall back to Classic.
     */
    companion object {
        /** Restore by name, defaulting to [Classic]. */
        fun fromName(name: String?): TileSet = entries.find { it.name == name } ?: Classic
    }
}
