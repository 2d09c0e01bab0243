package ir.dortenia.game.profile

/**
 * Lifetime per-player progress that persists across games. `gamesPlayed`
 * counts rounds started, `highestTile` is the all-time best tile, and
 * `questsClaimed` counts quest claims. Immutable.
 */
data class PlayerStats(
    val gamesPlayed: Long = 0,
    val highestTile: Long = 0,
    val questsClaimed: Long = 0,
) {
    /** A round was started (fresh board or resumed). */
    fun recordGameStarted(): PlayerStats =
        copy(gamesPlayed = gamesPlayed + 1)

    /** All-time best tile; keeps the max seen across games. */
    fun recordTile(value: Long): PlayerStats =
        if (value > highestTile) copy(highestTile = value) else this

    /** A quest reward was claimed. */
    fun recordQuestClaimed(): PlayerStats =
        copy(questsClaimed = questsClaimed + 1)
}
