package ir.dortenia.game.shop

/** Whether a persisted purchase still needs verification or consumption. */
enum class PendingStage(val wire: String) {
    /**
     * The wire strings are persisted; renaming one orphans stored entries.
     */
    Verify("verify"),
    Consume("consume");

    companion object {
        /**
         * Returns null for unknown wire strings rather than throwing.
         */
        fun fromWire(wire: String): PendingStage? = entries.firstOrNull { it.wire == wire }
    }
}
