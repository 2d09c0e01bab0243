/*
 * Reads the "popup" object of a payload into PopupData, or returns null. parse checks the buttons
 * array and maps each entry through parseAction, then fills the other fields. A missing required
 * key or any JSON exception makes the whole result null through runCatching.
 */
package ir.dortenia.game.net

import org.json.JSONArray
import org.json.JSONObject

object PopupParser {
    /** Parses the popup inside [dataObj]. Returns null when it is missing or malformed
     *  and never throws. */
    fun parse(dataObj: JSONObject?): PopupData? = runCatching {
        val data = dataObj ?: return null
        val p = data.optJSONObject("popup") ?: return null
        val buttonsArr = p.optJSONArray("buttons") ?: return null
        // 1–3 buttons; an unknown action or an empty label → null.
        if (buttonsArr.length() !in 1..3) return null
        val buttons = (0 until buttonsArr.length()).map { i ->
            val b = buttonsArr.getJSONObject(i)
            // If parseAction rejects an action, the whole popup is dropped, not just this button.
            val action = parseAction(b.getJSONObject("action")) ?: return null
            val label = b.getString("label").ifEmpty { return null }
            PopupButton(label, action, primary = b.optString("style") == "primary")
        }
        // Title and body default to empty strings and frequencyN defaults to 1. A JSON null,
        // absent or empty imageUrl becomes null.
        PopupData(
            id = p.getString("id").ifEmpty { return null },
            imageUrl = if (p.isNull("imageUrl")) null else p.optString("imageUrl").ifEmpty { null },
            title = p.optString("title"),
            body = p.optString("body"),
            buttons = buttons,
            showClose = p.optBoolean("showClose", false),
            frequency = p.optString("frequency"),
            frequencyN = p.optInt("frequencyN", 1),
        )
    }.getOrNull()

    private fun parseAction(a: JSONObject): PopupAction? = when (a.optString("kind")) {
        "external" -> a.optString("url").takeIf { it.startsWith("https://") }?.let(PopupAction::External)
        "deeplink" -> a.optString("target").takeIf { it.isNotEmpty() }?.let(PopupAction::Deeplink)
        "update" -> PopupAction.Update
        "dismiss" -> PopupAction.Dismiss
        else -> null
    }
}
