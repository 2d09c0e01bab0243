/*
 * Checks the launch popup that the backend sends over Home, and what each of its buttons and close
 * paths does. The popup is written as JSON into a temporary config, and BackendStub serves it from
 * that config. The app's backend URL property is set before any launch. Each launchAndClose call
 * opens a new MainActivity and waits for the popup title. It then clears earlier recorded intents,
 * runs one close action, waits for the popup to disappear and returns whatever intent that action
 * started.
 */
package ir.dortenia.game.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.MainActivity
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.backend.BackendStub

/** The backend stand-in's launch popup, shown by the real App over Home, and what each of its buttons does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
class HomePopupTest {
    /**
     * The rule starts no activity of its own; ActivityScenario launches it, and the rule only
     * queries and waits on the Compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /** Launches the app, waits for the popup, performs [close] and returns the activity it started, if any. */
    private fun launchAndClose(close: (ActivityScenario<MainActivity>) -> Unit): Intent? {
        // The shadowed Application records every startActivity intent in a queue that
        // nextStartedActivity pops from.
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // use closes the scenario after each call, so every call is a new launch; the config's
        // everyLaunch frequency is what brings the popup back each time.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(15_000) { rule.onAllNodes(hasText(TITLE)).fetchSemanticsNodes().isNotEmpty() }
            // Pops intents started before the close action, so the intent returned below can only
            // come from that action.
            while (app.nextStartedActivity != null) Unit
            close(scenario)
            // A close action that leaves the popup up makes this wait time out and fail the test.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText(TITLE)).fetchSemanticsNodes().isEmpty() }
            // Null when the close action started nothing; the return still goes through use, which
            // closes the scenario.
            return app.nextStartedActivity
        }
    }

    @Test
    fun eachPopupButtonActsAndClosesThePopup() {
        // A link button is tried in AppWiringTest; a deeplink's target goes out as a view intent too.
        val deeplink = launchAndClose { rule.onNodeWithText("Open").performClick() }!!
        assertEquals(Intent.ACTION_VIEW, deeplink.action)
        assertEquals("dortenia://shapes", deeplink.dataString)

        val update = launchAndClose { rule.onNodeWithText("Update").performClick() }!!
        // The config's update action has no target, so this URI and the package below come from
        // the app itself.
        assertEquals("myket://application/ir.dortenia.game", update.dataString)
        assertEquals("ir.mservices.market", update.`package`)

        // Later, the ✕ glyph and system back must all close the popup without starting anything.
        assertNull(launchAndClose { rule.onNodeWithText("Later").performClick() })
        assertNull(launchAndClose { rule.onNodeWithText("\u2715").performClick() })
        assertNull(launchAndClose { s -> s.onActivity { it.onBackPressedDispatcher.onBackPressed() } })
        // Five launches happened above, so this requires exactly one successful GET /v1/messages
        // per launch.
        assertEquals(5, stub.requests().count { it == "GET /v1/messages 200" })
    }

    companion object {
        /**
         * Used both inside the config JSON and in the wait matchers, so the two always agree.
         */
        const val TITLE = "A new season"
        lateinit var stub: BackendStub

        @BeforeClass @JvmStatic fun up() {
            // The file is removed when the JVM exits.
            val config = File.createTempFile("backend", ".json").apply {
                deleteOnExit()
                writeText(
                    """{"popup": {"id": "season-2", "title": "$TITLE", "body": "Fresh boards are in.",
                    "showClose": true, "frequency": "everyLaunch", "buttons": [
                    {"label": "Open", "style": "primary", "action": {"kind": "deeplink", "target": "dortenia://shapes"}},
                    {"label": "Update", "action": {"kind": "update"}},
                    {"label": "Later", "action": {"kind": "dismiss"}}]}}""",
                )
            }
            // The server starts once for the class, before any test launches the app.
            stub = BackendStub.start(0, config)
            // Set before any launch so that every activity in this class sees the server's base
            // URL.
            System.setProperty("dortenia.backend.url", stub.baseUrl)
        }

        @AfterClass @JvmStatic fun down() = stub.stop()
    }
}
