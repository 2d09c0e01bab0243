package ir.dortenia.game.ui

import android.view.Choreographer
import kotlin.math.ceil

/** Frames further apart than this (1.5 frames at 60 Hz) count as slow. */
private const val SLOW_FRAME_MS = 25.0

/** Longer gaps all land in the last histogram bucket. */
private const val MAX_FRAME_MS = 1_000

/**
 * Measures gameplay frame times with [Choreographer] frame callbacks: the time between two
 * consecutive frames is one sample, taken only while the game screen is showing. [stop] turns
 * what was gathered into a [FrameHealthSnapshot].
 *
 * Main thread only. Samples go into a 1 ms histogram, so a long session costs no more memory than
 * a short one.
 */
class FrameHealthMonitor {
    private val histogram = IntArray(MAX_FRAME_MS + 1)
    private var samples = 0
    private var slowFrames = 0
    private var lastFrameNanos = 0L
    private var gameScreenActive = false
    private var posted = false

    private val callback = Choreographer.FrameCallback { frameTimeNanos -> onFrame(frameTimeNanos) }

    /** Starts sampling: the game screen is showing. */
    fun start() {
        onGameScreenActiveChanged(true, System.nanoTime())
    }

    /** Stops sampling; the frames gathered since the last stop, or null when there are none. */
    fun stop(): FrameHealthSnapshot? {
        gameScreenActive = false
        unpost()
        if (samples == 0) return null
        val snapshot = FrameHealthSnapshot(samples, percentileMs(0.95), slowFrames * 100.0 / samples)
        histogram.fill(0)
        samples = 0
        slowFrames = 0
        return snapshot
    }

    /**
     * Sampling follows the game screen. [nowNanos] (System.nanoTime, the Choreographer time base)
     * opens the next interval, so time spent away from the game screen never counts as a frame.
     */
    fun onGameScreenActiveChanged(active: Boolean, nowNanos: Long) {
        gameScreenActive = active
        lastFrameNanos = nowNanos
        if (active) post() else unpost()
    }

    private fun onFrame(frameTimeNanos: Long) {
        posted = false
        if (!gameScreenActive) return
        // A vsync stamped just before the screen switch is not an interval.
        if (frameTimeNanos > lastFrameNanos) {
            val ms = (frameTimeNanos - lastFrameNanos) / 1_000_000.0
            histogram[ceil(ms).toInt().coerceIn(0, MAX_FRAME_MS)]++
            samples++
            if (ms > SLOW_FRAME_MS) slowFrames++
            lastFrameNanos = frameTimeNanos
        }
        post()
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
