package ir.dortenia.game.net

/** Device and build details describing the client. */
data class ReportDiagnostics(
    val versionCode: Int,
    val storeFlavor: String,
    val osVersion: Int,
    val osRelease: String,
    val deviceModel: String,
    val locale: String,
)
