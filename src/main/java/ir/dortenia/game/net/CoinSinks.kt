package ir.dortenia.game.net

/**
 * Coin-spend sink identifiers.
 */
object CoinSinks {
    /**
     * Stored sink ids; changing a value splits recorded spends under a new name.
     */
    const val AVATAR = "avatar"

    const val CONTINUE = "continue"

    const val SHAPE_UNLOCK = "shape_unlock"

    /** Sink for a power-up of the given type, lower-cased. */
    fun powerUp(type: String): String = "powerup_" + type.lowercase()
}
