package ir.dortenia.game.ui

/**
 * The difficulty band a piece-shape set sits in.
 */
internal enum class ShapeTier { Easy, Medium, Hard }
