/*
 * Declares the one Preferences DataStore for analytics data, reachable from any Context.
 */
package ir.dortenia.game.net

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.analyticsStore by preferencesDataStore(name = "dortenia_analytics")
