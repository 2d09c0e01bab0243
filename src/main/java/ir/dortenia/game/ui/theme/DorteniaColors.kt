/*
 * Holds the game's palette as role-named colors and turns tile values into tile colors.
 * backgroundBrush blends two stops into a top-to-bottom gradient. tileVisual finds a tile's
 * power-of-two exponent from its leading-zero count and offsets the lightness and scales the
 * chroma. It then passes these, with the ripple and hue origin, to TilePalette.tileArgb for the
 * fill. Every tile shares the same label color.
 */
package ir.dortenia.game.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Every color the game paints with, named by role. [tileVisual] turns a tile's value into a
 * color, reading its fill/label parameters from here.
 */
data class DorteniaColors(
    /** App background: vertical gradient top. */
    val backgroundTop: Color,
    /** App background: vertical gradient bottom. */
    val backgroundBottom: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val surfaceVariantEdge: Color,
    val surfaceElevated: Color,
    val surfaceRecessed: Color,
    val border: Color,
    val primary: Color,
    val primaryEdge: Color,
    /** Ink printed ON [primary]. */
    val onPrimary: Color,
    val accent: Color,
    val celebration: Color,
    val danger: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val scrim: Color,
    val spotlightScrim: Color,
    val selectionHighlight: Color,
    val tileSheen: Color,
    val heroTile: Color,
    val boardDim: Color,
    val boardShadow: Color,
    val tileShadow: Color,
    /** Base fill lightness passed to [TilePalette.tileArgb], offset by [tileLightnessDelta]. */
    val tileFillLightness: Double,
    /** Lightness ripple passed to [TilePalette.tileArgb]. */
    val tileFillLightnessRipple: Double,
    /** Fill chroma passed to [TilePalette.tileArgb], scaled by [tileChromaScale]. */
    val tileFillChroma: Double,
    /** Hue origin passed to [TilePalette.tileArgb]. */
    val tileHueOrigin: Double,
    /** Multiplier applied to [tileFillChroma]. */
    val tileChromaScale: Double,
    /** Offset added to [tileFillLightness]. */
    val tileLightnessDelta: Double,
    val tileLabel: Color,
    val tileLabelUnitAlpha: Float,
    val isDark: Boolean,
) {
    /** App background as a gradient, top to bottom. */
    fun backgroundBrush(): Brush = Brush.verticalGradient(listOf(backgroundTop, backgroundBottom))

    /** Outline of the game chrome (pills, header buttons): the palette's [border]. */
    val chrome: Color get() = border
    /** Ink on [surface]: the palette's [textPrimary]. */
    val onSurface: Color get() = textPrimary
    /** Milestone gauge gold, bright at its start, deep at its end; the same in both themes. */
    val gaugeStart: Color get() = Tokens.trophyGold
    val gaugeMid: Color get() = Tokens.coinFill
    val gaugeEnd: Color get() = Tokens.trophyGoldDark
    /** Orange of the gauge's moving stripes. */
    val warningOrange: Color get() = Color(0xFFE8892B)

    /**
     * The visual identity for a tile [value], derived from its log2 exponent. The exponent is
     * clamped at zero.
     */
    fun tileVisual(value: Long): TileVisual {
        // floor(log2(value)) - 1, so tile 2 maps to exponent 0
        val exponent = (62 - value.countLeadingZeroBits())
            .coerceAtLeast(0)
        // The fill uses the full exponent, but the returned exponent is divided by
        // GLOW_EXPONENTS_PER_STEP with integer division. Tiles 2 through 4096 (exponents 0 to 11)
        // report 0, and tile 8192 (exponent 12) reports 1. Values 1 and 0 give raw exponents of -1
        // and -2, which are clamped to 0.
        return TileVisual(
            background = Color(
                TilePalette.tileArgb(
                    exponent,
                    tileFillLightness + tileLightnessDelta,
                    tileFillLightnessRipple,
                    tileFillChroma * tileChromaScale,
                    tileHueOrigin,
                ),
            ),
            content = tileLabel,
            glowLevel = exponent / GLOW_EXPONENTS_PER_STEP,
        )
    }

    private companion object {
        /**
         * The number of consecutive fill exponents that share one value of TileVisual.glowLevel. It
         * must stay above zero because it is used as a divisor.
         */
        const val GLOW_EXPONENTS_PER_STEP = 12
    }
}
