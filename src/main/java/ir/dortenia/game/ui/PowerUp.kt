package ir.dortenia.game.ui

/** The human-chosen power-up effect. */
enum class PowerUp { Hammer, Swap, Magnet }
