/*
 * Serialises pending purchases into a JSON array of objects keyed skuId, token and stage, and
 * parses that text back into PendingPurchase values. encode writes each stage as its wire string,
 * and decode maps it back through PendingStage.fromWire, keeping list order.
 */
package ir.dortenia.game.shop

import org.json.JSONArray
import org.json.JSONObject

internal object PendingCodec {

    fun encode(purchases: List<PendingPurchase>): String {
        val arr = JSONArray()
        purchases.forEach {
            arr.put(
                JSONObject()
                    .put("skuId", it.skuId)
                    .put("token", it.purchaseToken)
                    .put("stage", it.stage.wire),
            )
        }
        return arr.toString()
    }

    fun decode(raw: String): List<PendingPurchase> = try {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // Elements that are not JSON objects, such as numbers or nulls, give null here and
                // are skipped rather than failing the whole list.
                val o = arr.optJSONObject(i) ?: continue
                // Entries with an unknown stage or empty fields are skipped.
                val stage = PendingStage.fromWire(o.optString("stage")) ?: continue
                val skuId = o.optString("skuId")
                val token = o.optString("token")
                if (skuId.isNotEmpty() && token.isNotEmpty()) add(PendingPurchase(skuId, token, stage))
            }
        }
    } catch (_: Throwable) {
        // Never throws: malformed input yields an empty list.
        emptyList()
    }
}
