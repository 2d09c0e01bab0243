/*
 * Names the two screens; Screen.Game gates the frame report on disposal.
 */
package ir.dortenia.game

enum class Screen { Home, Game }
