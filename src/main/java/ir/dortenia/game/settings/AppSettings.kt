package ir.dortenia.game.settings

/**
 * The player's audio/haptic preferences. Purely client-side.
 *
 * Defaults: music, sound and haptics on; reduced motion off.
 */
data class AppSettings(
    val music: Boolean = true,
    val sound: Boolean = true,
    val haptics: Boolean = true,
    val reduceMotion: Boolean = false,
)
