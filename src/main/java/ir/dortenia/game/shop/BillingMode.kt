package ir.dortenia.game.shop

/**
 * Whether purchases are simulated or go through the real store.
 */
enum class BillingMode {
    /** Dev stub: the store is simulated. */
    Simulated,

    /** Real store purchase. */
    RealStore,
}
