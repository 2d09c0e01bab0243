/*
 * Drives AndroidSoundController through its enable flags, its track choice and the app going to
 * the background. It judges what the controller plays from the AudioTrack buffers it writes, seen
 * through Robolectric's ShadowAudioTrack listener. Music is told apart from sound effects by
 * buffer size alone. settle() waits on the controller's private worker, so each check sees the
 * work queued before it.
 */
package ir.dortenia.game.sound

import android.app.Application
import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidSoundControllerTest {
    @Test
    fun followsItsEnableFlagsItsTrackAndTheBackground() {
        // Every track the controller builds, by the size of its tone buffer (16-bit mono, 22 050 Hz).
        val built = mutableListOf<Pair<AudioTrack, Int>>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, bytes, _ -> synchronized(built) { built += t to bytes.size } }
        ShadowAudioTrack.addAudioDataListener(listener)
        // 300 ms at 22 050 Hz is 6 615 samples, 13 230 bytes at two bytes each, and sixteen of
        // those make 211 680 bytes; the game track works out to 32 × 7 938 = 254 016.
        val home = 16 * (300 * 22_050 / 1000) * 2
        val game = 32 * (180 * 22_050 / 1000) * 2
        val sound = AndroidSoundController(ApplicationProvider.getApplicationContext<Application>())
        val worker = AndroidSoundController::class.java.getDeclaredField("worker").apply { isAccessible = true }
        // Queues an empty task on the worker and blocks until it has run.
        fun settle() = (worker.get(sound) as ExecutorService).submit {}.get()
        fun effects() = synchronized(built) { built.count { it.second != home && it.second != game } }
        // Sizes of the music tracks now in the playing state, read only after the worker is
        // settled.
        fun music() = settle().let {
            synchronized(built) { built.filter { it.second == home || it.second == game } }
                .filter { it.first.playState == AudioTrack.PLAYSTATE_PLAYING }.map { it.second }
        }

        // Everything starts off.
        sound.onMerge(3)
        sound.setMusicTrack(MusicTrack.Home)
        assertEquals(listOf<Int>(), music())
        assertEquals(0, effects())

        sound.setSoundEnabled(true)
        sound.onMerge(3)
        sound.onHammer()
        sound.setSoundEnabled(false)
        sound.onSwap()
        settle()
        // Only the merge and the hammer count; the swap came after sound was turned off again.
        assertEquals(2, effects())

        sound.setMusicEnabled(true)
        assertEquals(listOf(home), music())
        sound.setMusicTrack(MusicTrack.Game)
        // Switching tracks leaves only the game track playing.
        assertEquals(listOf(game), music())
        sound.onAppBackground()
        assertEquals(listOf<Int>(), music())
        sound.onAppForeground()
        assertEquals(listOf(game), music())
        sound.setMusicEnabled(false)
        assertEquals(listOf<Int>(), music())
        sound.release()
        // The listener is registered on the shadow class itself, so it is removed before the next
        // test runs.
        ShadowAudioTrack.removeAudioDataListener(listener)
    }
}
