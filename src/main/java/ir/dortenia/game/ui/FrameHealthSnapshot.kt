package ir.dortenia.game.ui

/** Împachetează statisticile de cadre: numărul de mostre, p95 în ms și procentul de cadre lente. */
data class FrameHealthSnapshot(
    val samples: Int,
    val p95Ms: Double,
    val slowFramePercent: Double,
)
