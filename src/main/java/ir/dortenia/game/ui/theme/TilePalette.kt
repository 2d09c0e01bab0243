package ir.dortenia.game.ui.theme

import kotlin.math.PI
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The tile palette in OKLCH: each index steps the hue by 137.508° (the golden angle) and
 * moves the lightness along a sine wave.
 */
object TilePalette {
    /**
     * The fractional part of i·step spreads indices evenly over the sine phase without repeating.
     * For example, index 2 gives frac 0.828.
     */
    private const val LIGHTNESS_STEP = 0.4142135623730951 // 1 + sqrt(2), mod 1
    private const val HUE_STEP_DEG = 137.508
    /**
     * Chroma stays at 94% of the measured gamut edge. This leaves margin for the bisection
     * tolerance and for channel rounding.
     */
    private const val GAMUT_SAFETY = 0.94

    /** Hue (°) anchoring the classic cycle. */
    const val CLASSIC_HUE_ORIGIN_DEG = 300.0

    /**
     * ARGB for tile [index]. [baseLightness] in OKLCH L units (0..1); [amplitude] rings the
     * lightness sine; [chroma] is gamut-clamped per (L, h); [hueOrigin] anchors the cycle (°).
     */
    fun tileArgb(
        index: Int,
        baseLightness: Double,
        amplitude: Double,
        chroma: Double,
        hueOrigin: Double = CLASSIC_HUE_ORIGIN_DEG,
    ): Int {
        // All index math in Double.
        val i = index.toDouble()
        // Kotlin % keeps the dividend's sign, so a negative origin gives a negative remainder
        // here. For example, -30 becomes 330 on the next line.
        val rawHue = (hueOrigin + HUE_STEP_DEG * i) % 360.0
        // A zero remainder, including -0.0, is kept as it is. Only strictly negative values are
        // shifted up by 360.
        val hueDeg = if (rawHue == 0.0 || rawHue.sign == 360.0.sign) rawHue else rawHue + 360.0
        val frac = (i * LIGHTNESS_STEP).let { it - floor(it) }
        // If baseLightness ± amplitude leaves 0..1, the gamut search can return 0. The tile is
        // then gray rather than invalid.
        val lightness = baseLightness + amplitude * sin(2.0 * PI * frac)
        // The requested chroma is only ever lowered, never raised, to fit sRGB at this lightness
        // and hue.
        val safeChroma = min(chroma, maxInGamutChroma(lightness, hueDeg) * GAMUT_SAFETY)
        return oklchToArgb(lightness, safeChroma, hueDeg)
    }

    /** OKLCH (L 0..1, C, h°) → sRGB ARGB Int, channels rounded and clamped to 0..255. */
    fun oklchToArgb(lightness: Double, chroma: Double, hueDeg: Double): Int {
        val (r, g, b) = linearRgb(lightness, chroma, hueDeg)
        // Alpha is always opaque.
        return (0xFF shl 24) or
            (channel(r) shl 16) or
            (channel(g) shl 8) or
            channel(b)
    }

    /**
     * Returns linear-light sRGB, which is not yet gamma-encoded. Values may fall outside 0..1 when
     * the color is out of gamut.
     */
    private fun linearRgb(lightness: Double, chroma: Double, hueDeg: Double): Triple<Double, Double, Double> {
        val h = hueDeg * PI / 180.0
        val a = chroma * cos(h)
        val bb = chroma * sin(h)
        val lp = cube(lightness + 0.3963377774 * a + 0.2158037573 * bb)
        val mp = cube(lightness - 0.1055613458 * a - 0.0638541728 * bb)
        val sp = cube(lightness - 0.0894841775 * a - 1.2914855480 * bb)
        return Triple(
            4.0767416621 * lp - 3.3077115913 * mp + 0.2309699292 * sp,
            -1.2684380046 * lp + 2.6097574011 * mp - 0.3413193965 * sp,
            -0.0041960863 * lp - 0.7034186147 * mp + 1.7076147010 * sp,
        )
    }

    /** Bisection (24 steps, hi = 0.4): the largest chroma that stays in sRGB gamut at (L, h). */
    private fun maxInGamutChroma(lightness: Double, hueDeg: Double): Double {
        // lo always holds an in-gamut chroma (0 at worst), so the result never exceeds the sRGB
        // edge. 24 halvings of 0.4 resolve it to about 2.4e-8.
        var lo = 0.0
        var hi = 0.4
        repeat(24) {
            val mid = (lo + hi) / 2.0
            if (inGamut(lightness, mid, hueDeg)) lo = mid else hi = mid
        }
        return lo
    }

    private fun inGamut(lightness: Double, chroma: Double, hueDeg: Double): Boolean {
        val (r, g, b) = linearRgb(lightness, chroma, hueDeg)
        // The ±0.001 slack stops floating-point noise on in-gamut colors from rejecting them.
        return r >= -0.001 && r <= 1.001 && g >= -0.001 && g <= 1.001 && b >= -0.001 && b <= 1.001
    }

    /** sRGB ARGB → OKLab. */
    fun oklabOf(argb: Int): DoubleArray {
        // Alpha is ignored. Only the RGB bytes take part.
        val r = srgbToLinear(((argb ushr 16) and 0xFF) / 255.0)
        val g = srgbToLinear(((argb ushr 8) and 0xFF) / 255.0)
        val b = srgbToLinear((argb and 0xFF) / 255.0)
        val l = cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b)
        val m = cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b)
        val s = cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b)
        return doubleArrayOf(
            0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
            1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s,
            0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s,
        )
    }

    /**
     * Euclidean distance in OKLab, where a larger value means more visibly different colors. Both
     * arrays must have at least three entries.
     */
    fun oklabDistance(a: DoubleArray, b: DoubleArray): Double = sqrt(
        (a[0] - b[0]) * (a[0] - b[0]) +
            (a[1] - b[1]) * (a[1] - b[1]) +
            (a[2] - b[2]) * (a[2] - b[2]),
    )

    private fun srgbToLinear(c: Double): Double =
        if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)

    private fun linearToSrgb(c: Double): Double {
        // Out-of-gamut linear values are clipped here, so each channel saturates instead of
        // wrapping.
        val v = c.coerceIn(0.0, 1.0)
        return if (v <= 0.0031308) v * 12.92 else 1.055 * v.pow(1.0 / 2.4) - 0.055
    }

    private fun channel(linear: Double): Int =
        (linearToSrgb(linear) * 255.0).roundToInt().coerceIn(0, 255)

    private fun cube(x: Double): Double = x * x * x
}
