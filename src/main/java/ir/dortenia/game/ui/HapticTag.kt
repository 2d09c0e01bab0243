@file:JvmName("GameViewModelKt")

package ir.dortenia.game.ui

// Log tag for haptic diagnostics.
private const val HAPTIC_TAG = "DorteniaHaptic"
