package ir.dortenia.game.data

/**
 * A persisted-run location, identified by its [key].
 */
sealed interface RunSlot {
    val key: String

    /**
     * Its key cannot collide with shape keys, which always begin with the "shape:" prefix.
     */
    data object Classic : RunSlot {
        override val key = "classic"
    }

    data class Shape(val id: String) : RunSlot {
        /**
         * An id containing a colon stays unambiguous, since only the first prefix is fixed.
         */
        override val key = "shape:$id"
    }
}
