package ir.dortenia.game.net

/** Source of the popup message for the given build, store and OS version. */
interface MessagesBackend {
    /**
     * Null means there is no popup to show.
     */
    suspend fun fetchPopup(versionCode: Int, store: String, osVersion: Int): PopupData?
}
