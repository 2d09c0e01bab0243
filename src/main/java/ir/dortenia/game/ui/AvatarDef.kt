/*
 * Holds an avatar's name resource id, its glyph text and its color tone.
 */
package ir.dortenia.game.ui

data class AvatarDef(val nameRes: Int, val glyph: String, val tone: AvatarTone)
