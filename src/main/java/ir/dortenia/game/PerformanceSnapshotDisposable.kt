/*
 * Disposal hook whose effect depends on the screen state at the moment it runs, sending at most
 * one analytics event per disposal.
 */
package ir.dortenia.game

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import ir.dortenia.game.net.Analytics
import ir.dortenia.game.ui.FrameHealthMonitor

// When leaving the game screen, stops frame monitoring and reports the
// collected frame statistics.
internal class PerformanceSnapshotDisposable(
    private val frameMonitor: FrameHealthMonitor,
    private val screenState: MutableState<Screen>,
    private val appAnalytics: Analytics?,
) : DisposableEffectResult {
    override fun dispose() {
        // The screen value is read at dispose time; on Home the monitor is left running and
        // nothing is sent.
        if (screenState.value == Screen.Game) {
            // Analytics being null skips tracking but still stops the monitor; a null result from
            // stop skips tracking too.
            frameMonitor.stop()?.let { perf ->
                appAnalytics?.track(
                    "performance_snapshot",
                    mapOf(
                        "sample_type" to "gameplay_frames",
                        "frame_samples" to perf.samples,
                        "frame_p95_ms" to perf.p95Ms,
                        "slow_frame_pct" to perf.slowFramePercent,
                    ),
                )
            }
        }
    }
}
