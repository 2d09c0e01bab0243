package ir.dortenia.game.ui

/**
 * Maps each [Haptic] cue to a device-agnostic [Pattern].
 */
object HapticPatterns {
    /**
     * Every pattern opens with a 0 ms wait, so the motor starts at once.
     */
    fun forCue(cue: Haptic): Pattern = when (cue) {
        Haptic.Select -> Pattern(
            longArrayOf(0, 15), intArrayOf(0, 120),
        )
        Haptic.Tick -> Pattern(
            longArrayOf(0, 45), intArrayOf(0, 255),
        )
        // A 45 ms buzz, a 45 ms pause, then a 35 ms buzz: 125 ms in all.
        Haptic.TickBig -> Pattern(
            longArrayOf(0, 45, 45, 35), intArrayOf(0, 255, 0, 255),
        )
        // TickBig plus one more pause and buzz: 0+45+45+35+45+45 = 215 ms.
        Haptic.TickHuge -> Pattern(
            longArrayOf(0, 45, 45, 35, 45, 45), intArrayOf(0, 255, 0, 255, 0, 255),
        )
        // A 35 ms buzz, a 60 ms pause, then a 60 ms buzz: 155 ms.
        Haptic.Strong -> Pattern(
            longArrayOf(0, 35, 60, 60), intArrayOf(0, 255, 0, 255),
        )
    }

    /**
     * What a [Haptic] cue feels like: alternating wait/buzz steps, plus the
     * amplitude of each step. A step at amplitude 0 is a pause.
     *
     * @property timingsMs Alternating wait/buzz durations, starting with a wait.
     * @property amplitudes One motor strength per step, parallel to [timingsMs].
     */
    class Pattern(
        val timingsMs: LongArray,
        val amplitudes: IntArray,
    ) {
        /**
         * These checks let createWaveform take the arrays as they are, since it needs equal
         * lengths, non-negative timings and amplitudes within 0..255.
         */
        init {
            require(timingsMs.size == amplitudes.size) { "timings and amplitudes must match" }
            require(timingsMs.isNotEmpty()) { "a pattern needs at least one step" }
            require(timingsMs.all { it >= 0 }) { "durations cannot be negative" }
            require(amplitudes.all { it in 0..255 }) { "amplitudes are 0..255" }
        }

        /** Total length of the pattern. */
        val durationMs: Long get() = timingsMs.sum()

        /** The strongest step. */
        val peak: Int get() = amplitudes.max()
    }
}
