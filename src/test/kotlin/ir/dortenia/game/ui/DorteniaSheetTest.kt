/*
 * Renders DorteniaSheet on a 320 dp wide screen with a title eight times its usual length, and
 * checks that the close button keeps its 38 dp width and still calls onClose when clicked.
 */
package ir.dortenia.game.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.App
import ir.dortenia.game.R
import ir.dortenia.game.ui.theme.DorteniaTheme
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The bottom sheet every Home sheet is built on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp")
class DorteniaSheetTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * componentActivityHost registers ComponentActivity with the package manager before the
     * compose rule launches it.
     */
    @get:Rule val rules: RuleChain = componentActivityHost(compose)

    @Test
    fun aTitleWiderThanTheHeaderLeavesTheCloseButtonWhole() {
        var closed = false
        compose.setContent {
            DorteniaTheme(dark = false) {
                DorteniaSheet(title = app.getString(R.string.report_title).repeat(8), onClose = { closed = true }) { Text("…") }
            }
        }
        compose.onNodeWithContentDescription(app.getString(R.string.sheet_close)).assertWidthIsEqualTo(38.dp).performClick()
        // The click is awaited by idling the main looper 50 ms at a time until onClose has set
        // closed, failing after five seconds.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); closed }
    }
}
