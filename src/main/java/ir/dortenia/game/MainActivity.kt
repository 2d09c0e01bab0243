/*
 * Hosts the game's Compose UI in one activity: it forces a Persian locale before any resources are
 * resolved, turns on edge-to-edge drawing and builds the view model from the application context.
 * The theme mode collected from the view model picks dark or light, which drives both the Compose
 * theme and the system bar icon colors. The content gets right-to-left layout, a combined
 * reduce-motion flag and one shared coin flight state through composition locals. The
 * application's sound is released only when the activity is really finishing.
 */
package ir.dortenia.game

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.dortenia.game.ui.CoinFlightState
import ir.dortenia.game.ui.GameViewModel
import ir.dortenia.game.ui.LocalCoinFlight
import ir.dortenia.game.ui.LocalReduceMotion
import ir.dortenia.game.ui.ThemeMode
import ir.dortenia.game.ui.reduceMotionEnabled
import ir.dortenia.game.ui.theme.DorteniaTheme
import java.util.Locale

/**
 * نقطهٔ ورود اصلی: لبهٔ‌به‌لبه، زبان فارسی، RTL و تم بر اساس تنظیمات.
 */
class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The configuration is copied so the incoming context's own configuration stays unchanged,
        // and it is set here so every resource lookup in this activity already sees Persian.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale.forLanguageTag("fa"))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onDestroy() {
        super.onDestroy()
        // During a configuration change such as rotation the activity is destroyed with
        // isFinishing false, so sound keeps playing across the recreation.
        if (isFinishing) {
            (application as? App)?.sound?.release()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            val app = applicationContext
            val vm = viewModel<GameViewModel>(
                factory = GameViewModel.factory(app),
            )
            val themeMode by vm.themeMode.collectAsStateWithLifecycle()
            val tileSet by vm.tileSet.collectAsStateWithLifecycle()
            val settingsUi by vm.settings.collectAsStateWithLifecycle()

            val dark = when (themeMode) {
                ThemeMode.System -> isSystemInDarkTheme()
                ThemeMode.Light -> false
                ThemeMode.Dark -> true
            }
            // Read once per composition, so a system change made while the screen is open is seen
            // only after recreation.
            val systemReduceMotion = remember { reduceMotionEnabled(app) }
            val coinFlight = remember { CoinFlightState() }

            val activityContext = LocalContext.current
            // رنگ آیکون‌های نوار وضعیت و ناوبری را با تم هماهنگ می‌کند
            LaunchedEffect(dark) {
                // If the composition's context is not a ComponentActivity, the bar colors are left
                // as they are.
                val window = (activityContext as? ComponentActivity)?.window ?: return@LaunchedEffect
                val wc = WindowCompat.getInsetsController(window, window.decorView)
                // Light-appearance bars draw dark icons, which is why they follow the negated dark
                // flag.
                wc.isAppearanceLightStatusBars = !dark
                wc.isAppearanceLightNavigationBars = !dark
            }

            DorteniaTheme(
                dark = dark,
                tileSet = tileSet,
            ) {
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Rtl,
                    LocalReduceMotion provides (systemReduceMotion || settingsUi.reduceMotion),
                    LocalCoinFlight provides coinFlight,
                ) {
                    DorteniaApp(model = vm)
                }
            }
        }
    }
}
