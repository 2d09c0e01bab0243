/*
 * One tappable popup button: its label, tap action and primary flag.
 */
package ir.dortenia.game.net

data class PopupButton(val label: String, val action: PopupAction, val primary: Boolean)
