package ir.dortenia.game.contracts.generated

/** Device performance tier with its wire name. */
enum class DeviceTier(val wire: String) {
    /**
     * The wire strings are the serialized form; renaming an entry is safe, changing its string is
     * not.
     */
    LOW("low"),
    MID("mid"),
    HIGH("high");

    /**
     * Linear scan over three entries; an unknown or differently cased string yields null rather
     * than throwing.
     */
    companion object {
        /** Reverse mapping from the wire name; null when [wire] is not a known tier. */
        fun fromWire(wire: String): DeviceTier? = entries.firstOrNull { it.wire == wire }
    }
}
