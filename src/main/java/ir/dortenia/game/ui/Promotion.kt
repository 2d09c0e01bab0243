package ir.dortenia.game.ui

/** The reveal of one promotion. */
data class Promotion(val block: NewBlock, val retirement: Retirement?)
