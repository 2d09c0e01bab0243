/*
 * Four fixed string tags naming coin-earning sources; unlike CoinSinks, none is built at runtime.
 */
package ir.dortenia.game.net

/**
 * Coin-earn source identifiers.
 */
object CoinSources {
    const val SERVER_GRANT = "server_grant"

    const val SCORE_THRESHOLD = "score_threshold"

    const val QUEST = "quest"

    const val REWARDED_VIDEO = "rewarded_video"
}
