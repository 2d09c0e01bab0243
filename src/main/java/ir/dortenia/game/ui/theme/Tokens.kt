package ir.dortenia.game.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared design tokens: shape, size, motion, typography sizes and a few
 * fixed colors used across the UI.
 */
object Tokens {
    // ── Shape ───────────────────────────────────────────────────────────────
    /** Base radius for a game-board tile. */
    val tileCornerRadius = 18.dp
    /**
     * A fraction of the tile size.
     */
    const val tileUnitScale = 0.62f
    /** Tile label size as a fraction of the tile. */
    const val tileFontFraction = 0.35f
    /** Merge pop spring. */
    const val popStiffness = 1400f
    /**
     * Below 1, so the spring is underdamped and the tile bounces slightly past its size before
     * settling.
     */
    const val popDampingRatio = 0.55f
    val cardCornerRadius = 18.dp
    /** Radius for the game board surface behind the tile grid. */
    val boardCornerRadius = 24.dp
    val buttonCornerRadius = 18.dp
    val buttonLipHeight = 5.dp
    val dialogCornerRadius = 28.dp
    val dialogMaxWidth = 360.dp
    val dialogPadding = 28.dp
    /** Sheet drag handle dimensions. */
    val sheetHandleWidth = 40.dp
    /**
     * Same thickness as buttonLipHeight. The two values are independent, so changing one does not
     * change the other.
     */
    val sheetHandleHeight = 5.dp
    val sheetTopPad = 10.dp
    val sheetHandleToTitleGap = 10.dp

    // ── Game header ──────────────────────────────────────────────────────────
    /** Tap-target size of a header action button. */
    val gameHeaderButtonSize = 44.dp
    /** Glyph size drawn inside a header action button. */
    val gameHeaderGlyphSize = 22.dp
    val headerGroupGap = 10.dp

    // ── Spacing ──────────────────────────────────────────────────────────────
    val homeCaptionSize = 13.sp
    /** Gap between two tiles on the game grid. */
    val tileGap = 5.dp
    /** Inner padding of the game board surface. */
    val boardPadding = 9.dp
    val screenPadding = 20.dp
    val onboardingBubbleMaxWidth = 280.dp
    val onboardingSafeMargin = 16.dp
    val onboardingHoleGrow = 8.dp
    val onboardingHoleGap = 14.dp
    val onboardingRingStroke = 2.5.dp
    val gameSideMargin = 2.dp
    val gameSideMarginH = 16.dp
    val sectionGap = 6.dp
    val boardEdgeGap = 2.dp
    val cardPadding = 14.dp

    // ── Elevation / drop-shadow ──────────────────────────────────────────────
    val boardElevation = 8.dp
    val tileElevation = 5.dp
    val tileGlowStep = 7.dp

    // ── Motion durations and scales ──────────────────────────────────────────
    const val tileSlideMs = 190
    const val swapSlideMs = 170
    const val swapLiftScale = 1.12f
    const val tileBlipScale = 1.12f
    const val magnetPullMs = 150
    const val magnetFinishMs = 90
    const val hammerDropMs = 120
    const val hammerFlashMs = 70
    const val mergeFlashMs = 110
    const val mergeFlashHeatMs = 90
    /**
     * Alpha values are fractions from 0 to 1.
     */
    const val mergeFlashAlpha = 0.34f
    const val mergeFlashAlphaHeat = 0.42f
    /**
     * Radii are fractions of the tile size, so the flash starts at 0.45 and grows by 0.55 more,
     * reaching 1.0.
     */
    const val mergeFlashStartRadius = 0.45f
    const val mergeFlashGrowRadius = 0.55f
    /**
     * A fraction from 0 to 1.
     */
    const val mergeRingHeatThreshold = 0.5f
    const val selectRingInMs = 70
    const val selectRingOutMs = 110
    const val resultPopDamping = 0.42f
    /**
     * A damping ratio this far below 1 makes the pop swing back and forth several times before it
     * rests.
     */
    const val resultPopDampingHeat = 0.1f
    const val resultPopScaleHeat = 0.12f

    // ── Typography sizes ───────────────────────────────────────────
    val scoreValueTextSize = 22.sp
    val gameHeroScoreTextSize = 34.sp
    /**
     * gameHeroResultTileSize is derived from this value, so changing it also resizes result marks.
     */
    val gameHeroScoreSlotHeight = 60.dp
    /** A result mark is the same size as the score slot. */
    val gameHeroResultTileSize = gameHeroScoreSlotHeight

    val scoreLabelTextSize = 12.sp
    val headerIndicatorHeight = 44.dp
    val buttonTextSize = 18.sp
    val topActionTextSize = 14.sp
    /** Dialog title and body. */
    val dialogTitleSize = 26.sp
    val dialogBodySize = 15.sp

    // ── Motion ────────────────────────────────────────────────────
    const val mergeCollapseMs = 150
    /** How long a board-level overlay (the coin-reward pill) takes to leave. */
    const val boardDismissDurationMs = 220
    /**
     * Control points (0.23, 1) and (0.32, 1) give a fast start and a long, gentle settle. Both y
     * values are 1, so the curve never overshoots its target.
     */
    val gameplayEasing: Easing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
    /**
     * Declared as Long, unlike the Int durations, so it can be passed directly to a delay call in
     * milliseconds.
     */
    const val crownDropDelayMs = 150L

    // ── Gameplay geometry ────────────────────────────────────────────────────────────────
    val selectedTileScale = 1f
    val pickUpPopScale = 1.15f
    val selectionBorderWidth = 3.dp
    val selectionRingInset = 2.dp
    val connectorWidth = 7.dp
    val miniTileSize = 48.dp
    /** Coin colors. */
    val coinHighlight = Color(0xFFFFF1C6)
    val coinFill = Color(0xFFE0B861)
    val coinEdge = Color(0xFFB28324)
    val coinRim = Color(0xFF8A6410)
    /**
     * The alpha byte 0x33 is 51 of 255, so the shadow is about 20% opaque.
     */
    val coinShadow = Color(0x330A0A19)
    val coinCountTextSize = 16.sp
    val coinIconSize = 22.dp
    val rewardTextSize = 16.sp

    /** Home best-score display. */
    val homeBestSize = 56.sp
    val homeBestLabelSize = 15.sp
    /** Mode card corner radius. */
    val modeCardCornerRadius = 24.dp
    val modeMarkSize = 56.dp
    val homeSectionTitleSize = 17.sp
    val homeMilestoneLabelSize = 13.sp

    val trophyGold = Color(0xFFE9C15F)
    val trophyGoldDark = Color(0xFFC99A32)
    val sparkle = Color(0xFFFFF0B8)
    val settingsEntrySize = 46.dp
    val settingsIconSize = 26.dp

    val hammerWood = Color(0xFFC9823F)
    val hammerWoodDark = Color(0xFF9B5E2B)

    val questEasy = Color(0xFF78B685)
    val questMedium = Color(0xFF67A7CC)

    val questRowGap = 8.dp
    val challengeCheckboxSize = 22.dp
    val questTitleSize = 22.sp
    val questDescSize = 15.sp
    val questProgressTextSize = 12.sp
    val questChipTextSize = 11.sp
    val questCountdownSize = 13.sp
    val challengeRowMinHeight = 64.dp

    val questRewardSlotWidth = 90.dp
    val questRewardSlotHeight = 40.dp

    /** Power-up bar. */
    val powerUpButtonSize = 54.dp
    val powerUpIconSize = 28.dp
    val powerUpBarGap = 12.dp
    val powerUpDisabledAlpha = 0.32f
    val powerUpHintTextSize = 14.sp
    val powerUpCostTextSize = 12.sp
    /** Accent colors per tool. */
    val hammerColor = Color(0xFFD19853)
    val swapColor = Color(0xFF5DACBA)
    val magnetColor = Color(0xFFCF7C8C)
    val armBannerIconSize = 30.dp
    /**
     * The alpha byte 0xE6 is 230 of 255, so the flash is white at about 90% opacity.
     */
    val impactFlash = Color(0xE6FFFFFF)
    val connectorWidthHeat = 3.dp
}
