package ir.dortenia.game.net

/** `end_reason` values passed to [GameAnalytics.endRound]. */
object EndReasons {
    /**
     * Value sent as end_reason when the board has no legal move.
     */
    const val NO_MOVES = "no_moves"
    /**
     * Value sent as end_reason when the player restarts.
     */
    const val RESTART = "restart"
}
