package ir.dortenia.game.ui

/**
 * Remembers the tile ids of the last board shown, to tell which tiles enter in the entrance wave.
 * A board whose tiles are mostly new (the first board shown, a new run, a reshuffle) sweeps in as
 * a wave; the few tiles a refill adds pop in on their own.
 */
class EntranceWaveMemory {
    private var previous: Set<Long> = emptySet()

    /** Records [ids] as the current board and returns the ids that take part in the wave. */
    fun next(ids: Set<Long>): Set<Long> {
        val entered = ids.filterTo(HashSet()) { it !in previous }
        previous = ids
        return if (entered.size * 2 > ids.size) entered else emptySet()
    }
}
