package ir.dortenia.game.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.dortenia.game.R

/** Vazirmatn, the game's Persian typeface (res/font/vazirmatn). */
val vazirmatn = FontFamily(Font(R.font.vazirmatn))

/** The M3 type scale with every style set in [vazirmatn]. */
val dorteniaTypography: Typography = Typography().run {
    Typography(
        displayLarge = displayLarge.copy(fontFamily = vazirmatn),
        displayMedium = displayMedium.copy(fontFamily = vazirmatn),
        displaySmall = displaySmall.copy(fontFamily = vazirmatn),
        headlineLarge = headlineLarge.copy(fontFamily = vazirmatn),
        headlineMedium = headlineMedium.copy(fontFamily = vazirmatn),
        headlineSmall = headlineSmall.copy(fontFamily = vazirmatn),
        titleLarge = titleLarge.copy(fontFamily = vazirmatn),
        titleMedium = titleMedium.copy(fontFamily = vazirmatn),
        titleSmall = titleSmall.copy(fontFamily = vazirmatn),
        bodyLarge = bodyLarge.copy(fontFamily = vazirmatn),
        bodyMedium = bodyMedium.copy(fontFamily = vazirmatn),
        bodySmall = bodySmall.copy(fontFamily = vazirmatn),
        labelLarge = labelLarge.copy(fontFamily = vazirmatn),
        labelMedium = labelMedium.copy(fontFamily = vazirmatn),
        labelSmall = labelSmall.copy(fontFamily = vazirmatn),
    )
}

/** Tile numbers: heavy Vazirmatn with tabular digits; callers set the size and colour. */
val tileTextStyle = TextStyle(
    fontFamily = vazirmatn,
    fontWeight = FontWeight.ExtraBold,
    fontFeatureSettings = "tnum",
)

/** Named text styles outside the M3 scale. */
object DorteniaType {
    /** Small bold caption for stat pills and track labels. */
    val statPill = TextStyle(
        fontFamily = vazirmatn,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
    )

    /** Bold body text in white, for ink on coloured medallions. */
    val bodyWhite = TextStyle(
        fontFamily = vazirmatn,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Bold,
        color = Color.White,
    )
}

/** Shared shapes. */
object Shapes {
    /** Card and slot outline, rounded by [Tokens.cardCornerRadius]. */
    val card: Shape = RoundedCornerShape(Tokens.cardCornerRadius)
}
