/*
 * Keeps pending purchases as one encoded list string under a single preferences key. Reads go
 * through safe(), so a read IOException looks like no stored purchases. Each write decodes,
 * changes and re-encodes the whole list inside one edit transaction.
 */
package ir.dortenia.game.shop

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/** DataStore-backed persistence for [PendingPurchase]s (tolerant of IO hiccups). */
class PendingIapStore(context: Context) : PendingPurchaseStore {

    private object PendingKeys {
        val PENDING = stringPreferencesKey("pending_purchases")
    }

    private val store = context.applicationContext.pendingIapStore

    private fun safe(): Flow<Preferences> = store.data.catch { e ->
        if (e is IOException) emit(emptyPreferences()) else throw e
    }

    override suspend fun all(): List<PendingPurchase> =
        safe().first()[PendingKeys.PENDING]?.let { PendingCodec.decode(it) } ?: emptyList()

    override suspend fun upsert(purchase: PendingPurchase) {
        store.edit { prefs ->
            val current = prefs[PendingKeys.PENDING]?.let { PendingCodec.decode(it) } ?: emptyList()
            // Dropping any entry with the same token first keeps tokens unique. For example, a
            // Verify entry for token T followed by an upsert of a Consume entry for T leaves one
            // Consume entry, now at the end.
            val next = current.filterNot { it.purchaseToken == purchase.purchaseToken } + purchase
            prefs[PendingKeys.PENDING] = PendingCodec.encode(next)
        }
    }

    override suspend fun remove(purchaseToken: String) {
        store.edit { prefs ->
            val current = prefs[PendingKeys.PENDING]?.let { PendingCodec.decode(it) } ?: emptyList()
            // Removing a token that is not stored still rewrites the same list.
            prefs[PendingKeys.PENDING] = PendingCodec.encode(current.filterNot { it.purchaseToken == purchaseToken })
        }
    }
}
