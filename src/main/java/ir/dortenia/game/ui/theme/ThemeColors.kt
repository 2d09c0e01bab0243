package ir.dortenia.game.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Tile label inks for the dark and light themes.
private val InkLabel = Color(0xFF17182B)
/**
 * Both themes keep the classic hue origin with no chroma or lightness change. DorteniaTheme replaces
 * these three fields from the chosen TileSet, so edits to them here are overwritten.
 */
private val LightInkLabel = Color(0xFF2A2A46)

/**
 * This palette is also the fallback for LocalDorteniaColors when no DorteniaTheme provides one.
 */
val DarkColors = DorteniaColors(
    backgroundTop = Color(0xFF14171D),
    backgroundBottom = Color(0xFF090B0F),
    surface = Color(0xFF1D2028),
    surfaceVariant = Color(0xFF262A33),
    surfaceVariantEdge = Color(0xFF13161C),
    surfaceElevated = Color(0xFF21252D),
    surfaceRecessed = Color(0xFF090B0F),
    border = Color(0x24B1B7C5),
    primary = Color(0xFF5773AF),
    primaryEdge = Color(0xFF385087),
    onPrimary = Color(0xFFFFFFFF),
    accent = Color(0xFF67A7CC),
    celebration = Color(0xFF78B685),
    danger = Color(0xFFE88A88),
    textPrimary = Color(0xFFF0F2F6),
    textSecondary = Color(0xFF9598A0),
    scrim = Color(0xCC090B0F),
    spotlightScrim = Color(0xE605070A),
    selectionHighlight = Color(0xFFFFFFFF),
    tileSheen = Color(0x2EFFFFFF),
    heroTile = Color(0x14FFFFFF),
    boardDim = Color(0x591D2028),
    boardShadow = Color(0xFF000000),
    tileShadow = Color(0xFF000000),
    tileFillLightness = 0.71,
    tileFillLightnessRipple = 0.085,
    tileFillChroma = 0.125,
    tileHueOrigin = TilePalette.CLASSIC_HUE_ORIGIN_DEG,
    tileChromaScale = 1.0,
    tileLightnessDelta = 0.0,
    tileLabel = InkLabel,
    tileLabelUnitAlpha = 0.72f,
    isDark = true,
)

val LightColors = DorteniaColors(
    backgroundTop = Color(0xFFF1F3F8),
    backgroundBottom = Color(0xFFFBFCFE),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFE4E8F0),
    surfaceVariantEdge = Color(0xFFD2D8E2),
    surfaceElevated = Color(0xFFFFFFFF),
    surfaceRecessed = Color(0xFFE8EBF2),
    border = Color(0x1F292E38),
    primary = Color(0xFF4966A8),
    primaryEdge = Color(0xFF344D86),
    onPrimary = Color(0xFFFFFFFF),
    accent = Color(0xFF2477A0),
    celebration = Color(0xFF3E8651),
    danger = Color(0xFFA8272C),
    textPrimary = Color(0xFF292E38),
    textSecondary = Color(0xFF646974),
    scrim = Color(0x59292E38),
    spotlightScrim = Color(0xC7121620),
    selectionHighlight = Color(0xFF3A3F52),
    tileSheen = Color(0x4DFFFFFF),
    heroTile = Color(0x0F292E38),
    boardDim = Color(0x40292E38),
    boardShadow = Color(0x33292E38),
    tileShadow = Color(0x14292E38),
    tileFillLightness = 0.83,
    tileFillLightnessRipple = 0.05,
    tileFillChroma = 0.11,
    tileHueOrigin = TilePalette.CLASSIC_HUE_ORIGIN_DEG,
    tileChromaScale = 1.0,
    tileLightnessDelta = 0.0,
    tileLabel = LightInkLabel,
    tileLabelUnitAlpha = 0.9f,
    isDark = false,
)

/**
 * A static local makes every reader recompose when the provided value changes. DorteniaTheme
 * therefore keeps the instance stable with remember.
 */
val LocalDorteniaColors = staticCompositionLocalOf { DarkColors }
