package ir.dortenia.game.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Text shadow inks for the dark and light themes.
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
    backgroundMid = Color(0xFF090B0F),
    backgroundBottom = Color(0xFF1D2028),
    gridLine = Color(0xFF262A33),
    innerWell = Color(0xFF13161C),
    separator = Color(0xFF21252D),
    primary = Color(0xFF090B0F),
    onPrimary = Color(0x24B1B7C5),
    bright = Color(0xFF5773AF),
    deep = Color(0xFF385087),
    surface = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF67A7CC),
    textSecondary = Color(0xFF78B685),
    gold = Color(0xFFE88A88),
    silver = Color(0xFFF0F2F6),
    bronze = Color(0xFF9598A0),
    overlay = Color(0xCC090B0F),
    overlayText = Color(0xE605070A),
    danger = Color(0xFFFFFFFF),
    dangerFill = Color(0x2EFFFFFF),
    warnFill = Color(0x14FFFFFF),
    gameOverVeil = Color(0x591D2028),
    pbPeach = Color(0xFF000000),
    pbAccent = Color(0xFF000000),
    gridFillBase = 0.71,
    gridFillStep = 0.085,
    tileInnerRing = 0.125,
    hueOrigin = TilePalette.CLASSIC_HUE_ORIGIN_DEG,
    chromaScale = 1.0,
    lightnessDelta = 0.0,
    textShadow = InkLabel,
    grayTileContent = 0.72f,
    dark = true,
)

val LightColors = DorteniaColors(
    backgroundTop = Color(0xFFF1F3F8),
    backgroundMid = Color(0xFFFBFCFE),
    backgroundBottom = Color(0xFFFFFFFF),
    gridLine = Color(0xFFE4E8F0),
    innerWell = Color(0xFFD2D8E2),
    separator = Color(0xFFFFFFFF),
    primary = Color(0xFFE8EBF2),
    onPrimary = Color(0x1F292E38),
    bright = Color(0xFF4966A8),
    deep = Color(0xFF344D86),
    surface = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF2477A0),
    textSecondary = Color(0xFF3E8651),
    gold = Color(0xFFA8272C),
    silver = Color(0xFF292E38),
    bronze = Color(0xFF646974),
    overlay = Color(0x59292E38),
    overlayText = Color(0xC7121620),
    danger = Color(0xFF3A3F52),
    dangerFill = Color(0x4DFFFFFF),
    warnFill = Color(0x0F292E38),
    gameOverVeil = Color(0x40292E38),
    pbPeach = Color(0x33292E38),
    pbAccent = Color(0x14292E38),
    gridFillBase = 0.83,
    gridFillStep = 0.05,
    tileInnerRing = 0.11,
    hueOrigin = TilePalette.CLASSIC_HUE_ORIGIN_DEG,
    chromaScale = 1.0,
    lightnessDelta = 0.0,
    textShadow = LightInkLabel,
    grayTileContent = 0.9f,
    dark = false,
)

/**
 * A static local makes every reader recompose when the provided value changes. DorteniaTheme
 * therefore keeps the instance stable with remember.
 */
val LocalDorteniaColors = staticCompositionLocalOf { DarkColors }
