package ir.dortenia.game.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Fires [Haptic] cues. Uses the Vibrator service directly when the device has
 * one, and falls back to `View.performHapticFeedback` otherwise.
 */
class HapticPlayer(context: Context) {

    /**
     * Any lookup failure, or a vibrator whose hasVibrator throws or returns false, leaves this
     * null, and play then uses the view fallback.
     */
    private val vibrator: Vibrator? = runCatching {
        // From API 31 the vibrator is reached through VibratorManager; earlier levels use the
        // deprecated service key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }.getOrNull()?.takeIf { runCatching { it.hasVibrator() }.getOrDefault(false) }

    /** Whether a usable vibrator was found. */
    val hasVibrator: Boolean get() = vibrator != null

    fun play(cue: Haptic, view: View) {
        val vib = vibrator ?: run {
            // Log the fallback so a missing vibrator shows up in logcat.
            Log.d(TAG, "cue=${cue.name} route=view-fallback (no vibrator)")
            // performHapticFeedback may still do nothing if the user turned haptics off; failures
            // are swallowed, and a cue never throws.
            runCatching { view.performHapticFeedback(fallbackConstant(cue)) }
            return
        }
        val pattern = HapticPatterns.forCue(cue)
        Log.d(TAG, "cue=${cue.name} route=vibrator ms=${pattern.durationMs} " +
                "peak=${pattern.peak}")
        // A vibrate failure is dropped so feedback can never crash the caller.
        runCatching {
            // Amplitudes only work from API 26; older devices play the timings alone, at full
            // strength for every buzz step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index -1 plays the pattern once.
                vib.vibrate(
                    VibrationEffect.createWaveform(pattern.timingsMs, pattern.amplitudes, -1),
                )
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(pattern.timingsMs, -1)
            }
        }
    }

    /** The view-level constant to reach for when there is no motor. */
    private fun fallbackConstant(cue: Haptic): Int = when (cue) {
        Haptic.Select -> HapticFeedbackConstants.KEYBOARD_TAP
        Haptic.Tick -> HapticFeedbackConstants.VIRTUAL_KEY
        // The view constants have no three-buzz form, so TickHuge feels the same as TickBig here.
        Haptic.TickBig, Haptic.TickHuge -> HapticFeedbackConstants.LONG_PRESS
        Haptic.Strong -> HapticFeedbackConstants.LONG_PRESS
    }

    private companion object {
        const val TAG = "DorteniaHaptic"
    }
}
