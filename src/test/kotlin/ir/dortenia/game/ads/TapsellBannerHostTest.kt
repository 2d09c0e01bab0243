/*
 * Runs the banner host inside the real App under Robolectric with native graphics. The backend
 * stub gets a config file that turns banners on. The companion starts the stub once for the class
 * and points the app at it through a system property before any test runs. Each test then composes
 * the host and polls the live view tree until a visible Tapsell banner appears.
 */
package ir.dortenia.game.ads

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import ir.dortenia.game.App
import ir.dortenia.game.ui.componentActivityHost
import ir.tapsell.sdk.bannerads.TapsellBannerView
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertNotSame
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.backend.BackendStub

/** The banner host in the real App, against the Tapsell stand-in and a backend that turns banners on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TapsellBannerHostTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = componentActivityHost(compose)

    /** The banner on screen once exactly one banner view is in the host and it is shown. */
    private fun shownBanner(): TapsellBannerView? {
        // Depth-first walk of the whole view tree, root before children, so the banner is found
        // however deeply the host nests it.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // singleOrNull makes zero or two banner views read as no banner yet, and a hidden banner
        // also reads as null.
        return all(compose.activity.window.decorView).filterIsInstance<TapsellBannerView>().singleOrNull()?.takeIf { it.visibility == View.VISIBLE }
    }

    private fun <T : Any> until(value: () -> T?): T {
        var result: T? = null
        // Each poll advances the paused main looper by 50 ms so posted work and callbacks run;
        // waitUntil fails the test if no value turns up within 15 s.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); result = value(); result != null }
        return result!!
    }

    @Test
    fun aNewPlacementLoadsAndShowsABannerOfItsOwn() {
        var placement by mutableStateOf("home")
        compose.setContent { TapsellBannerHost(app, placement, visible = true) }
        val home = until { shownBanner() }

        placement = "game"
        // Only a visible banner that is a different object from the home one ends the wait, so
        // reusing the old view for the new placement would time out.
        val game = until { shownBanner()?.takeIf { it !== home } }
        assertNotSame(home, game)
    }

    companion object {
        lateinit var stub: BackendStub

        @BeforeClass @JvmStatic fun up() {
            val config = File.createTempFile("backend", ".json").apply {
                deleteOnExit()
                // The config only switches banner ads on; everything else in the stub keeps its
                // defaults.
                writeText("""{"ads": {"bannerAdsEnabled": true}}""")
            }
            stub = BackendStub.start(0, config)
            // The app reads this property for its backend URL, so it has to be set before any test
            // builds the app's network code.
            System.setProperty("dortenia.backend.url", stub.baseUrl)
        }

        @AfterClass @JvmStatic fun down() = stub.stop()
    }
}
