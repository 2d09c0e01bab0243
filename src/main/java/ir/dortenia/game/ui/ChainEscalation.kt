package ir.dortenia.game.ui

/**
 * Escalation curves keyed by the merged chain length. Heat saturates at
 * [TOP_CHAIN].
 */
object ChainEscalation {
    const val MIN_CHAIN = 2
    const val TOP_CHAIN = 9

    /**
     * Heat: 0 for a chain of 2, 1 from 9 up.
     */
    fun heat(chainLength: Int): Float =
        ((chainLength - MIN_CHAIN) / (TOP_CHAIN - MIN_CHAIN).toFloat()).coerceIn(0f, 1f)

    /**
     * Haptic cue for a merge: [Haptic.Tick] below 5, [Haptic.TickBig] from 5,
     * [Haptic.TickHuge] from 8.
     */
    fun mergeCue(chainLength: Int): Haptic = when {
        // Checked from the highest threshold down, so a chain of 8 gives TickHuge and not TickBig.
        chainLength >= 8 -> Haptic.TickHuge
        chainLength >= 5 -> Haptic.TickBig
        else -> Haptic.Tick
    }

    /** Tier of [mergeCue]: 0 = Tick, 1 = TickBig, 2 = TickHuge. */
    fun mergeTier(chainLength: Int): Int {
        return when (mergeCue(chainLength)) {
            Haptic.TickHuge -> 2
            Haptic.TickBig -> 1
            else -> 0
        }
    }

    /**
     * Index into a ladder of [steps] entries by chain length, saturating at
     * the top step.
     */
    fun ladderStep(chainLength: Int, steps: Int): Int =
        (chainLength - 1).coerceIn(0, steps - 1)
}
