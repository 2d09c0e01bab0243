package ir.dortenia.game.config

/** Coin price per power-up use. */
data class PowerupCosts(val hammer: Int, val swap: Int, val magnet: Int)
