@file:JvmName("PendingAdRewardStoreKt")

package ir.dortenia.game.ads

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Property delegate: one DataStore per process for the file dortenia_ad_rewards.
 */
internal val Context.pendingAdRewardStore: DataStore<Preferences> by
    preferencesDataStore(name = "dortenia_ad_rewards")
