package ir.dortenia.game.ui

/** Packs the frame statistics: the number of samples, p95 in ms and the percentage of slow frames. */
data class FrameHealthSnapshot(
    val samples: Int,
    val p95Ms: Double,
    val slowFramePercent: Double,
)
