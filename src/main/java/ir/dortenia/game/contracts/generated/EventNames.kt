/*
 * Defines the fixed set of analytics event names as compile-time string constants, each the
 * lowercase snake_case form of its constant name, and gathers all 27 into one list so callers can
 * test whether a name belongs to the vocabulary.
 */
package ir.dortenia.game.contracts.generated

/**
 * Closed analytics vocabulary. [ALL] lists every valid event name.
 */
object EventNames {
    /**
     * Being const, these values are inlined into calling code at compile time, so a changed string
     * only takes effect in callers that are recompiled.
     */
    const val APP_OPEN: String = "app_open"
    const val SESSION_START: String = "session_start"
    const val SESSION_END: String = "session_end"
    const val GAME_START: String = "game_start"
    const val GAME_OVER: String = "game_over"
    const val LOSS: String = "loss"
    const val CONTINUE_OFFERED: String = "continue_offered"
    const val CONTINUE_TAKEN: String = "continue_taken"
    const val MERGE: String = "merge"
    const val PROMOTION: String = "promotion"
    const val COINS_EARNED: String = "coins_earned"
    const val COIN_SPENT: String = "coin_spent"
    const val POWERUP_ARMED: String = "powerup_armed"
    const val POWERUP_USED: String = "powerup_used"
    const val QUEST_CLAIMED: String = "quest_claimed"
    const val SHOP_OPEN: String = "shop_open"
    const val IAP_INITIATED: String = "iap_initiated"
    const val IAP_SUCCEEDED: String = "iap_succeeded"
    const val IAP_FAILED: String = "iap_failed"
    const val AD_OFFER_SHOWN: String = "ad_offer_shown"
    const val AD_IMPRESSION: String = "ad_impression"
    const val AD_NO_FILL: String = "ad_no_fill"
    const val SETTINGS_CHANGED: String = "settings_changed"
    const val ONBOARDING_STEP: String = "onboarding_step"
    const val ONBOARDING_DONE: String = "onboarding_done"
    const val PERFORMANCE_SNAPSHOT: String = "performance_snapshot"
    const val NETWORK_HEALTH: String = "network_health"

    /**
     * Holds all 27 constants above, once each and in declaration order; it is written out by hand,
     * so a new constant left out here is absent from any membership check against this list.
     */
    val ALL: List<String> = listOf(
        APP_OPEN, SESSION_START, SESSION_END, GAME_START, GAME_OVER, LOSS,
        CONTINUE_OFFERED, CONTINUE_TAKEN, MERGE, PROMOTION, COINS_EARNED,
        COIN_SPENT, POWERUP_ARMED, POWERUP_USED, QUEST_CLAIMED, SHOP_OPEN,
        IAP_INITIATED, IAP_SUCCEEDED, IAP_FAILED, AD_OFFER_SHOWN,
        AD_IMPRESSION, AD_NO_FILL, SETTINGS_CHANGED, ONBOARDING_STEP,
        ONBOARDING_DONE, PERFORMANCE_SNAPSHOT, NETWORK_HEALTH
    )
}
