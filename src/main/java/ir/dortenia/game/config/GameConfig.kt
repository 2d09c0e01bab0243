package ir.dortenia.game.config

import ir.dortenia.game.engine.GameRules
import ir.dortenia.game.quest.QuestConfig

/**
 * Balance tuning for the game, gathered behind one interface; the shipped implementation is [LocalGameConfig].
 */
interface GameConfig {
    /**
     * Implementations should return stable values; these are read as fixed tuning rather than
     * per-call state.
     */
    val gameRules: GameRules
    val powerupCosts: PowerupCosts
    /**
     * Wallet balance is a Long, while every price in this config is an Int.
     */
    val initialCoins: Long
    val questConfig: QuestConfig
    /** Shape id -> coin price to unlock it (0 = free). */
    val shapeUnlockPrices: Map<String, Int>
    val progressionTuning: ProgressionTuning
}
