package ir.dortenia.game.ui

/**
 * How the app picks its palette.
 *
 * [System] follows the device setting; [Light] and [Dark] pin a palette.
 */
enum class ThemeMode { System, Light, Dark }
