package ir.dortenia.game.net

/**
 * What a popup button does when tapped.
 */
sealed interface PopupAction {
    /**
     * Update and Dismiss carry no data, so a single instance serves everywhere.
     */
    data object Update : PopupAction
    data class External(val url: String) : PopupAction
    data class Deeplink(val target: String) : PopupAction
    data object Dismiss : PopupAction
}
