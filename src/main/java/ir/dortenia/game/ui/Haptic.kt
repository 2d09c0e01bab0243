package ir.dortenia.game.ui

/**
 * The kinds of haptic feedback a cue can ask for. A cue carries no number of
 * its own; [HapticPatterns.forCue] turns it into device terms.
 */
enum class Haptic {
    /** A short, light tap. */
    Select,

    /** One full-strength buzz. */
    Tick,

    /** A buzz-pause-buzz. */
    TickBig,

    /** Three buzzes, not two. */
    TickHuge,

    /** Two longer buzzes with a longer pause between them. */
    Strong,
}
