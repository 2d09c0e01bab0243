package ir.dortenia.game.ui

import ir.dortenia.game.data.RunSlot
import ir.dortenia.game.engine.GameState
import ir.dortenia.game.quest.DailyQuests

/**
 * Persists a quest claim, together with the updated game state, to the slot it
 * was earned in. Classic claims write the classic slot; shape claims write only
 * their own.
 */
internal class ClaimQuestSave(
    private val slot: RunSlot,
    private val model: GameViewModel,
    private val updatedState: GameState,
    private val updatedQuests: DailyQuests,
) {
    /**
     * The when is exhaustive over RunSlot, so a new slot kind fails to compile until its save path
     * is chosen here.
     */
    suspend fun run() {
        val repo = model.repository
        when (slot) {
            RunSlot.Classic -> repo.saveGameAndQuests(updatedState, updatedQuests)
            is RunSlot.Shape ->
                repo.saveShapeRunAndQuests(slot.id, updatedState, updatedQuests)
        }
    }
}
