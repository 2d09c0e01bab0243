package ir.dortenia.game.net

/**
 * The transport/server failure counts accumulated since the last [NetworkHealth.drain].
 */
data class NetworkFailureSnapshot(val transportFailures: Int, val serverFailures: Int) {
    /**
     * Sum of both counters; zero means a clean interval.
     */
    val total: Int get() = transportFailures + serverFailures
}
