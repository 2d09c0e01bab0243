package ir.dortenia.game

import ir.dortenia.game.ui.GameViewModel

/** Retry pending ad-coin claims once, and notify the view model if any claim was granted. */
internal suspend fun retryPendingClaimsAndNotify(app: App?, viewModel: GameViewModel) {
    // A null app or missing rewards yields null, not true, so nothing is notified.
    if (app?.adCoinRewards?.retryPendingClaims() == true) {
        viewModel.onIapGranted()
    }
}
