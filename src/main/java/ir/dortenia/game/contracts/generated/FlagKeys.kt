/*
 * Names the remote flag keys as string constants and collects all five into one list of known
 * keys.
 */
package ir.dortenia.game.contracts.generated

/**
 * Remote flag keys. [ALL] lists every known key.
 */
object FlagKeys {
    const val KILL_SWITCH_PURCHASES: String = "kill_switch_purchases"
    const val FORCE_UPDATE: String = "force_update"
    const val ADS_ENABLED: String = "ads_enabled"
    const val SYNC_ENABLED: String = "sync_enabled"
    const val PRIVACY_POLICY_VERSION: String = "privacy_policy_version"

    /**
     * Written out by hand, so a key not added here is missing from the list of known keys.
     */
    val ALL: List<String> = listOf(
        KILL_SWITCH_PURCHASES, FORCE_UPDATE, ADS_ENABLED, SYNC_ENABLED,
        PRIVACY_POLICY_VERSION
    )
}
