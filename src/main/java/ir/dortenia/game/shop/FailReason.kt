/*
 * Declares three failure categories: store unavailable, store error and rejection.
 */
package ir.dortenia.game.shop

enum class FailReason {
    StoreUnavailable,
    StoreError,
    Rejected,
}
