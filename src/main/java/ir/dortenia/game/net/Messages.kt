package ir.dortenia.game.net

/**
 * Whether a message with the given frequency rule should show, given how often and when it was last shown.
 * Unknown frequencies never show.
 */
fun shouldShowPopup(
    frequency: String,
    frequencyN: Int,
    timesShown: Int,
    lastShownEpochDay: Long,
    todayEpochDay: Long,
): Boolean = when (frequency) {
    "once" -> timesShown == 0
    "everyLaunch" -> true
    "nTimes" -> timesShown < frequencyN.coerceAtLeast(0)
    "daily" -> lastShownEpochDay != todayEpochDay
    else -> false
}
