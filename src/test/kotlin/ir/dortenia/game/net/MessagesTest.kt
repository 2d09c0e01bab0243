/*
 * Checks launch popups end to end and their parsing rules. A stub serves a daily popup from its
 * config file. The manager resolves the relative image path against the backend URL, maps each
 * button to its action, and after markShown holds the popup back until the day number from its
 * clock lambda moves on. The other test checks the frequency rule on its own and shows that
 * malformed popups parse to null.
 */
package ir.dortenia.game.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessagesTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun launchPopupIsParsedAndShownOnceADay() = runBlocking {
        val id = "launch-" + UUID.randomUUID()
        // Three buttons: only the first has the primary style, and the image path is relative.
        val popup = """{"id": "$id", "imageUrl": "/img/launch.png", "title": "نسخه تازه", "frequency": "daily",
            "buttons": [{"label": "به‌روزرسانی", "style": "primary", "action": {"kind": "update"}},
                        {"label": "سایت", "action": {"kind": "external", "url": "https://dortenia.example"}},
                        {"label": "بعداً", "action": {"kind": "dismiss"}}]}"""
        val config = File.createTempFile("backend", ".json").apply { writeText("""{"popup": $popup}""") }
        val stub = BackendStub.start(0, config)
        System.setProperty("dortenia.backend.url", stub.baseUrl)
        // The manager reads this value as the current day, so incrementing it moves to the next
        // day.
        var day = 20_000L
        val messages = MessageManager(BackendSession(SessionStore(context), "0.1.13", "myket"), MessageStore(context)) { day }

        val shown = messages.popupToShow(16, "myket", 35)!!
        assertEquals(id, shown.id)
        // The relative image path is prefixed with the stub's base URL.
        assertEquals(stub.baseUrl + "/img/launch.png", shown.imageUrl)
        assertEquals(
            listOf(
                PopupButton("به‌روزرسانی", PopupAction.Update, primary = true),
                PopupButton("سایت", PopupAction.External("https://dortenia.example"), primary = false),
                PopupButton("بعداً", PopupAction.Dismiss, primary = false),
            ),
            shown.buttons,
        )
        messages.markShown(id)
        // Once marked shown, the daily popup is held back for the rest of that day.
        assertNull(messages.popupToShow(16, "myket", 35))
        day++
        assertNotNull(messages.popupToShow(16, "myket", 35))
        stub.stop()
    }

    @Test
    fun frequencyRulesAndMalformedPopups() {
        // The third argument acts as a count already shown: once allows 0 but not 1, and nTimes
        // with 2 allows 1 but not 2. everyLaunch passes even at 9, and weekly is refused here even
        // with nothing shown.
        assertTrue(shouldShowPopup("once", 1, 0, -1, 5))
        assertFalse(shouldShowPopup("once", 1, 1, 4, 5))
        assertTrue(shouldShowPopup("nTimes", 2, 1, 5, 5))
        assertFalse(shouldShowPopup("nTimes", 2, 2, 4, 5))
        assertTrue(shouldShowPopup("everyLaunch", 1, 9, 5, 5))
        assertFalse(shouldShowPopup("weekly", 1, 0, -1, 5))

        val ok = """{"label": "باشه", "action": {"kind": "dismiss"}}"""
        fun parse(popup: String) = PopupParser.parse(JSONObject().put("popup", JSONObject(popup)))
        // The smallest popup that parses: an id and one dismiss button.
        assertNotNull(parse("""{"id": "p", "buttons": [$ok]}"""))
        // Each entry is rejected in turn: no buttons, four buttons, an empty id, an external link
        // over plain http, an empty label, and an unknown action kind.
        listOf(
            """{"id": "p", "buttons": []}""",
            """{"id": "p", "buttons": [$ok, $ok, $ok, $ok]}""",
            """{"id": "", "buttons": [$ok]}""",
            """{"id": "p", "buttons": [$ok, {"label": "x", "action": {"kind": "external", "url": "http://a.example"}}]}""",
            """{"id": "p", "buttons": [$ok, {"label": "", "action": {"kind": "update"}}]}""",
            """{"id": "p", "buttons": [$ok, {"label": "x", "action": {"kind": "deeplink"}}]}""",
        ).forEach { assertNull(it, parse(it)) }
    }
}
