package ir.dortenia.game.ui

/**
 * A value in the bank being replaced by another.
 *
 * @property retiredValue The value that just left the bank.
 * @property newValue The value that just entered it.
 */
data class Retirement(val retiredValue: Long, val newValue: Long)
