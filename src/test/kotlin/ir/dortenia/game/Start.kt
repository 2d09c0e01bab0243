package ir.dortenia.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import stub.backend.BackendStub
import java.io.File
import java.time.Duration

/**
 * The start: brings up the backend stand-in, launches App + MainActivity under Robolectric
 * pointed at it, waits for Home, prints the texts on screen and writes target/start-home.png.
 * `mvn -B test -Dtest=Start` runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    companion object {
        private lateinit var backend: BackendStub

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = BackendStub.start(0, System.getProperty("dortenia.backend.config")?.let(::File))
            // Set in @BeforeClass so the address is in place before Robolectric creates the App
            // for the test.
            System.setProperty("dortenia.backend.url", backend.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()

        /** Every text and description on the screen, in semantics order. */
        fun screenTexts(root: View): List<String> {
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                // A Text entry can hold several strings; each is added in order.
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                // ContentDescription is a list, so `+=` adds every description on the node.
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += it }
                node.children.forEach(::walk)
            }
            fun find(view: View) {
                // Walks the unmerged tree so texts inside merged nodes such as buttons are listed
                // one by one. The recursion below still visits this view's children.
                if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
                if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
            }
            find(root)
            return texts
        }
    }

    @Test
    fun homeShowsAtLaunch() {
        // Home's animations never end: frames run only as the test advances the clock.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = activity.getString(R.string.new_game)
        val decor = activity.window.decorView
        var texts = emptyList<String>()
        // Allows up to 200 frames of 50 ms. If Home never appears, the loop ends and the assertion
        // below fails with the last texts.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            texts = screenTexts(decor)
            // Stops only once Home is seen and after at least 22 frames, about 1.1 s of clock, so
            // the screen settles before the snapshot.
            if (home in texts && i > 20) break
            // Gives background threads real time to run between frames.
            Thread.sleep(20)
        }
        texts.forEach { println("screen: $it") }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Asserted after the PNG is written, so the image exists even when Home is missing.
        assertTrue("Home is shown: $texts", home in texts)
    }
}
