package ir.dortenia.game.ui

/** Where a report submission stands. */
enum class SubmitState { Idle, Submitting, Success, Error }
