package ir.dortenia.game.ui

import ir.dortenia.game.engine.Position

/** One-shot power visual, keyed by id. */
internal sealed interface PowerAnim {
    /** Hammer burst on the target cell. */
    data class Hammer(val target: Position, val targetId: Long) : PowerAnim

    /** Magnet pull: the source tiles slide toward the target. */
    data class Magnet(val target: Position, val sourceIds: Set<Long>) : PowerAnim
}
