package ir.dortenia.game.ui

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlin.math.ceil

/** Frames further apart than this (1.5 frames at 60 Hz) count as slow. */
private const val SLOW_FRAME_MS = 25.0

/** Longer gaps all land in the last histogram bucket. */
private const val MAX_FRAME_MS = 1_000

/** Frames per sampling window (about two seconds at 60 Hz). */
private const val WINDOW_FRAMES = 120

/** Pause between two sampling windows. */
private const val WINDOW_GAP_MS = 5_000L

/**
 * Measures gameplay frame times with [Choreographer] frame callbacks: the time between two
 * consecutive frames is one sample, taken only while the game screen is showing. [stop] turns
 * what was gathered into a [FrameHealthSnapshot].
 *
 * Frames are sampled in windows of [WINDOW_FRAMES] with a pause between them, so the monitor never
 * keeps vsync running on its own. Main thread only. Samples go into a 1 ms histogram, so a long
 * session costs no more memory than a short one.
 */
class FrameHealthMonitor {
    private val histogram = IntArray(MAX_FRAME_MS + 1)
    private var samples = 0
    private var slowFrames = 0
    private var lastFrameNanos = 0L
    private var windowStartNanos = 0L
    private var windowLeft = 0
    private var gameScreenActive = false
    private var posted = false

    private val callback = Choreographer.FrameCallback { frameTimeNanos -> onFrame(frameTimeNanos) }
    private val handler = Handler(Looper.getMainLooper())
    private val nextWindow = Runnable { openWindow(System.nanoTime()) }

    /** Starts sampling: the game screen is showing. */
    fun start() {
        onGameScreenActiveChanged(true, System.nanoTime())
    }

    /** Stops sampling; the frames gathered since the last stop, or null when there are none. */
    fun stop(): FrameHealthSnapshot? {
        gameScreenActive = false
        unpost()
        handler.removeCallbacks(nextWindow)
        if (samples == 0) return null
        val snapshot = FrameHealthSnapshot(samples, percentileMs(0.95), slowFrames * 100.0 / samples)
        histogram.fill(0)
        samples = 0
        slowFrames = 0
        return snapshot
    }

    /**
     * Sampling follows the game screen. [nowNanos] (System.nanoTime, the Choreographer time base)
     * opens a window; frames stamped before it belong to the previous screen and are not counted.
     */
    fun onGameScreenActiveChanged(active: Boolean, nowNanos: Long) {
        gameScreenActive = active
        if (active) {
            openWindow(nowNanos)
        } else {
            unpost()
            handler.removeCallbacks(nextWindow)
        }
    }

    private fun openWindow(nowNanos: Long) {
        if (!gameScreenActive) return
        handler.removeCallbacks(nextWindow)
        windowStartNanos = nowNanos
        lastFrameNanos = 0L
        windowLeft = WINDOW_FRAMES
        post()
    }

    private fun onFrame(frameTimeNanos: Long) {
        posted = false
        if (!gameScreenActive) return
        if (frameTimeNanos > windowStartNanos) {
            // The first frame of a window only opens the first interval.
            if (lastFrameNanos != 0L) {
                val ms = (frameTimeNanos - lastFrameNanos) / 1_000_000.0
                histogram[ceil(ms).toInt().coerceIn(0, MAX_FRAME_MS)]++
                samples++
                if (ms > SLOW_FRAME_MS) slowFrames++
            }
            lastFrameNanos = frameTimeNanos
        }
        // Every callback uses up the window, so a window always ends.
        windowLeft--
        if (windowLeft > 0) post() else handler.postDelayed(nextWindow, WINDOW_GAP_MS)
    }

    /** Nearest-rank percentile, as the upper edge of its 1 ms bucket. */
    private fun percentileMs(p: Double): Double {
        val rank = ceil(p * samples).toInt().coerceAtLeast(1)
        var seen = 0
        for (ms in histogram.indices) {
            seen += histogram[ms]
            if (seen >= rank) return ms.toDouble()
        }
        return MAX_FRAME_MS.toDouble()
    }

    private fun post() {
        if (posted) return
        posted = true
        Choreographer.getInstance().postFrameCallback(callback)
    }

    private fun unpost() {
        if (!posted) return
        posted = false
        Choreographer.getInstance().removeFrameCallback(callback)
    }
}
