package ir.dortenia.game.net

/**
 * Network surface for batch analytics delivery.
 */
interface AnalyticsBackend {
    /**
     * Suspends; delivery result is reported through BatchOutcome, not by throwing.
     */
    suspend fun postAnalyticsBatch(bodyJson: String): BatchOutcome
}
