package ir.dortenia.game.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Accessibility: true when the user has turned animations off system-wide
 * ("Animator duration scale" = 0). Defaults to `false` (motion on).
 */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Reads the OS animation-scale setting; 0f ⇒ the user asked for no motion. */
fun reduceMotionEnabled(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
    ) == 0f
