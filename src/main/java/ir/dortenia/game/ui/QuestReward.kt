package ir.dortenia.game.ui

/** A quest reward amount with its sequence number. */
data class QuestReward(val amount: Int, val seq: Long)
