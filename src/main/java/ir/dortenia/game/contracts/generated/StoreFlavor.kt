package ir.dortenia.game.contracts.generated

/** Store build flavor with its wire name. */
enum class StoreFlavor(val wire: String) {
    /**
     * These wire names identify the build flavor on the wire; keep them lowercase and stable.
     */
    CAFEBAZAAR("cafebazaar"),
    MYKET("myket"),
    PLAYSTORE("playstore");

    /**
     * Returns null for unknown input, so callers must choose their own fallback flavor.
     */
    companion object {
        /** Reverse mapping from the wire name; null when [wire] is not a known flavor. */
        fun fromWire(wire: String): StoreFlavor? = entries.firstOrNull { it.wire == wire }
    }
}
