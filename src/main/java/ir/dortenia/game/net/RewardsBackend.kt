package ir.dortenia.game.net

import org.json.JSONException

/**
 * Both calls suspend; reuse the same idempotencyKey when retrying one claim.
 */
interface RewardsBackend {
    /** Reports that the game updated to [versionCode]. */
    @Throws(JSONException::class)
    suspend fun reportUpdateVersion(versionCode: Int): UpdateRewardOutcome?

    /** Claims a rewarded-ad credit; [idempotencyKey] identifies this claim. */
    suspend fun claimAdReward(idempotencyKey: String): AdRewardOutcome?
}
