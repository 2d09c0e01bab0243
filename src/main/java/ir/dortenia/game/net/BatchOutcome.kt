/*
 * Lists the three results a batch can have: accepted, rejected or retry.
 */
package ir.dortenia.game.net

enum class BatchOutcome { Accepted, Rejected, Retry }
