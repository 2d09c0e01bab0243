package ir.dortenia.game.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

/**
 * The app theme: derives the palette for [dark] and [tileSet], the M3 color scheme and
 * the Vazirmatn default text style, and provides the palette through [LocalDorteniaColors].
 *
 * [tileSet] sets the hue origin, chroma scale and lightness offset of the tile palette.
 */
@Composable
fun DorteniaTheme(
    dark: Boolean,
    tileSet: TileSet = TileSet.Classic,
    content: @Composable () -> Unit,
) {
    // The copy is remembered per (base palette, tile set). Each recomposition then reuses the same
    // instance, which avoids invalidating the static LocalDorteniaColors for nothing.
    val colors = (if (dark) DarkColors else LightColors).let { base ->
        remember(base, tileSet) {
            base.copy(
                tileHueOrigin = tileSet.hueOrigin,
                tileChromaScale = tileSet.chromaScale,
                tileLightnessDelta = tileSet.lightnessDelta,
            )
        }
    }
    // The M3 scheme maps only a few palette fields. Material components read these, while game
    // drawing reads LocalDorteniaColors directly.
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            background = colors.backgroundBottom,
            onBackground = colors.textPrimary,
            surface = colors.surface,
            onSurface = colors.textPrimary,
        )
    } else {
        lightColorScheme(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            background = colors.backgroundBottom,
            onBackground = colors.textPrimary,
            surface = colors.surface,
            onSurface = colors.textPrimary,
        )
    }
    MaterialTheme(colorScheme = scheme, typography = dorteniaTypography) {
        // The Vazirmatn style is provided inside MaterialTheme so that it copies the style
        // MaterialTheme has already set. Only the font family is replaced.
        CompositionLocalProvider(
            LocalDorteniaColors provides colors,
            // Baseline TextStyle uses Vazirmatn.
            LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = vazirmatn),
            content = content,
        )
    }
}
