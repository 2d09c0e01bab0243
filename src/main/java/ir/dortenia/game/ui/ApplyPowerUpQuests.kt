package ir.dortenia.game.ui

import ir.dortenia.game.quest.Quest
import ir.dortenia.game.quest.QuestManager

/** Records a spent power-up in the quest list. */
internal val ApplyPowerUpQuests: (List<Quest>) -> List<Quest> =
    QuestManager::onPowerUpUsed
