package ir.dortenia.game.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore for session data. */
internal val Context.sessionStore: DataStore<Preferences> by preferencesDataStore(name = "dortenia_session")
