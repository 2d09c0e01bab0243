package ir.dortenia.game.quest

/**
 * The kinds of daily goals a quest can target.
 *
 * [COINS_TODAY] is never auto-selected ([QuestManager.SELECTABLE_TYPES]); it advances only through
 * [QuestManager.onCoinsEarned].
 */
enum class QuestType {
    MERGES_TODAY,
    SCORE_IN_RUN,
    CREATE_TILE,
    CHAIN_LENGTH,
    COINS_TODAY,
    POWERUPS_TODAY,
    PROMOTIONS_TODAY,
}
