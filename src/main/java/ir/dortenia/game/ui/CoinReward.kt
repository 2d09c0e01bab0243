package ir.dortenia.game.ui

/** Coins paid for a crossed score threshold, with its sequence number so equal amounts still emit. */
data class CoinReward(val amount: Int, val seq: Long)
