/*
 * Immutable value pairing a player id with access and refresh tokens.
 */
package ir.dortenia.game.net

data class TokenPair(
    val playerId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresInSec: Int,
)
