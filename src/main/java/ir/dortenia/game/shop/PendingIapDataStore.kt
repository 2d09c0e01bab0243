@file:JvmName("PendingIapStoreKt")

package ir.dortenia.game.shop

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per file name; a second instance over "dortenia_iap" in the same
 * process would conflict.
 */
internal val Context.pendingIapStore: DataStore<Preferences> by preferencesDataStore(name = "dortenia_iap")
