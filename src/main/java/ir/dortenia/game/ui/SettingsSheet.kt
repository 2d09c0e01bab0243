/*
 * Builds the settings sheet as a stateless composable inside DorteniaSheet. Every shown value
 * arrives as a parameter and every change leaves through a callback, so the caller stores the
 * settings and must recompose with new values before a control shows its new state. Theme choice
 * is mapped between ThemeMode and a segmented index. Tile sets are listed from TileSet.entries and
 * gated by the best score. Private helpers at the bottom draw Canvas glyphs inside a tinted circle
 * and render each set's swatch with a palette scoped to its preview tiles.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ir.dortenia.game.R
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.settings.AppSettings
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.TileSet
import ir.dortenia.game.ui.theme.Tokens

/** Settings sheet: theme, tile set, reduced motion, sound, support, version. */
@Composable
fun SettingsSheet(
    themeMode: ThemeMode,
    onSetTheme: (ThemeMode) -> Unit,
    tileSet: TileSet,
    onSetTileSet: (TileSet) -> Unit,
    best: Long,
    settings: AppSettings,
    onSetMusic: (Boolean) -> Unit,
    onSetSound: (Boolean) -> Unit,
    onSetHaptics: (Boolean) -> Unit,
    onSetReduceMotion: (Boolean) -> Unit,
    onReportProblem: () -> Unit,
    onResetOnboarding: () -> Unit,
    appVersion: String,
    onClose: () -> Unit,
    onForceGameOver: (() -> Unit)? = null,
) {
    val colors = LocalDorteniaColors.current
    // Rows appear top to bottom in the order they are emitted here, and the Spacers between them
    // set the gaps between sections.
    DorteniaSheet(title = stringResource(R.string.settings_title), onClose = onClose) {
        // Replays the first-time guide.
        SettingActionRow(
            title = stringResource(R.string.settings_help),
            subtitle = stringResource(R.string.settings_help_sub),
            onClick = onResetOnboarding,
        ) { LeadingChip { helpGlyph(colors.primary) } }
        Spacer(Modifier.height(18.dp))

        SectionLabel(stringResource(R.string.settings_appearance))
        SegmentedControl(
            options = listOf(
                stringResource(R.string.theme_system),
                stringResource(R.string.theme_dark),
                stringResource(R.string.theme_light),
            ),
            selectedIndex = when (themeMode) {
                // This index must follow the order of the options list above. The when compiles
                // without an else only because it names every ThemeMode.
                ThemeMode.System -> 0
                ThemeMode.Dark -> 1
                ThemeMode.Light -> 2
            },
            onSelect = { index ->
                onSetTheme(
                    when (index) {
                        // This is the reverse of the mapping above, and any index other than 0 or
                        // 1 falls through to Light. Reordering the options list means changing
                        // both mappings together.
                        0 -> ThemeMode.System
                        1 -> ThemeMode.Dark
                        else -> ThemeMode.Light
                    },
                )
            },
        )
        Spacer(Modifier.height(14.dp))

        SectionLabel(stringResource(R.string.settings_tile_set))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each swatch compares its own set with the current tileSet to decide which one is
            // selected. Locked swatches are still drawn, but their clickable is disabled in
            // TileSetSwatch, so onSetTileSet is never called for a locked set from this row.
            TileSet.entries.forEach { set ->
                TileSetSwatch(
                    set = set,
                    selected = set == tileSet,
                    unlocked = set.isUnlockedAt(best),
                    onSelect = { onSetTileSet(set) },
                )
            }
        }
        Spacer(Modifier.height(10.dp))

        // The callback is passed straight through, so the row's new Boolean reaches the caller
        // unchanged. checked only changes when the caller supplies a new AppSettings.
        SettingToggleRow(
            title = stringResource(R.string.settings_reduce_motion),
            subtitle = stringResource(R.string.settings_reduce_motion_sub),
            checked = settings.reduceMotion,
            onCheckedChange = onSetReduceMotion,
        )
        Spacer(Modifier.height(18.dp))

        SectionLabel(stringResource(R.string.settings_sound_section))
        // The music, sound and haptics rows each read one field of AppSettings and hand their
        // change directly to the matching callback.
        SettingToggleRow(
            title = stringResource(R.string.settings_music),
            subtitle = stringResource(R.string.settings_music_sub),
            checked = settings.music,
            onCheckedChange = onSetMusic,
        )
        Spacer(Modifier.height(8.dp))
        SettingToggleRow(
            title = stringResource(R.string.settings_sound),
            subtitle = stringResource(R.string.settings_sound_sub),
            checked = settings.sound,
            onCheckedChange = onSetSound,
        )
        Spacer(Modifier.height(8.dp))
        SettingToggleRow(
            title = stringResource(R.string.settings_haptics),
            subtitle = stringResource(R.string.settings_haptics_sub),
            checked = settings.haptics,
            onCheckedChange = onSetHaptics,
        )
        Spacer(Modifier.height(18.dp))

        SettingActionRow(
            title = stringResource(R.string.settings_report),
            subtitle = stringResource(R.string.settings_report_sub),
            onClick = onReportProblem,
        ) { LeadingChip { mailGlyph(colors.primary) } }
        // Test-only action, shown only when a handler is supplied.
        if (onForceGameOver != null) {
            Spacer(Modifier.height(18.dp))
            // The title and subtitle here are literal strings rather than resources, and the glyph
            // uses the accent tint instead of primary.
            SettingActionRow(
                title = "باخت اجباری (تست)",
                subtitle = "برای تست تبلیغ: بازی را همین حالا تمام می\u200cکند",
                onClick = onForceGameOver,
            ) { LeadingChip { helpGlyph(colors.accent) } }
        }
        Spacer(Modifier.height(18.dp))

        // appVersion is passed as the format argument of the settings_version resource.
        Text(
            text = stringResource(R.string.settings_version, appVersion),
            modifier = Modifier.fillMaxWidth(),
            color = colors.textSecondary,
            fontSize = Tokens.questChipTextSize,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
    }
}

/** Circular primary-tinted badge holding a Canvas-drawn glyph. */
@Composable
private fun LeadingChip(draw: DrawScope.() -> Unit) {
    // Gives a 36dp circle filled with primary at 16% alpha, with a centered 20dp Canvas. The draw
    // lambda therefore measures a 20dp square, and the glyph functions size everything as
    // fractions of that square.
    val colors = LocalDorteniaColors.current
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(colors.primary.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) { Canvas(Modifier.size(20.dp)) { draw() } }
}

/**
 * Every coordinate is a fraction of the canvas width s or height h, so the glyph scales with the
 * canvas. For example, a 40px canvas gives a stroke of 0.13 × 40 = 5.2px.
 */
private fun DrawScope.helpGlyph(color: Color) {
    val s = size.width
    val h = size.height
    val sw = s * 0.13f
    // "?" hook: an open arc, a descender, and a dot.
    drawArc(
        color = color,
        startAngle = 160f,
        sweepAngle = 230f,
        useCenter = false,
        topLeft = Offset(s * 0.28f, h * 0.16f),
        size = Size(s * 0.44f, h * 0.42f),
        style = Stroke(width = sw, cap = StrokeCap.Round),
    )
    // Compose measures arc angles clockwise from the 3 o'clock position. The hook therefore starts
    // at 160°, just below the left side, passes over the top, and ends at 160 + 230 − 360 = 30°,
    // just below the right side. Its bounds run from 0.16h down to 0.58h, so this short stem
    // starting at 0.55h overlaps the arc's lower edge.
    drawLine(
        color,
        Offset(s * 0.5f, h * 0.55f),
        Offset(s * 0.5f, h * 0.64f),
        sw,
        cap = StrokeCap.Round,
    )
    // The dot's radius is 7% of the width and its center sits at 0.82h, which leaves a gap below
    // the stem's end at 0.64h.
    drawCircle(color, s * 0.07f, Offset(s * 0.5f, h * 0.82f))
}

/**
 * The envelope body spans x from 0.14 to 0.86 and y from 0.26 to 0.74, drawn with a thinner stroke
 * of 10% of the width.
 */
private fun DrawScope.mailGlyph(color: Color) {
    val s = size.width
    val h = size.height
    val sw = s * 0.10f
    // Envelope: a rounded rect with a V flap.
    drawRoundRect(
        color,
        topLeft = Offset(s * 0.14f, h * 0.26f),
        size = Size(s * 0.72f, h * 0.48f),
        cornerRadius = CornerRadius(s * 0.08f, s * 0.08f),
        style = Stroke(width = sw),
    )
    // Each flap line starts 0.04 of the width inside its side edge and meets the other at (0.5,
    // 0.53), just below the body's center at 0.5h.
    drawLine(color, Offset(s * 0.18f, h * 0.31f), Offset(s * 0.5f, h * 0.53f), sw, cap = StrokeCap.Round)
    drawLine(color, Offset(s * 0.82f, h * 0.31f), Offset(s * 0.5f, h * 0.53f), sw, cap = StrokeCap.Round)
}

/** One pickable set: a preview triple and a name; locked sets show their best-score bar. */
@Composable
private fun TileSetSwatch(
    set: TileSet,
    selected: Boolean,
    unlocked: Boolean,
    onSelect: () -> Unit,
) {
    val colors = LocalDorteniaColors.current
    // The same shape is used for the clip and for the border, so the highlight follows the rounded
    // corners.
    val shape = RoundedCornerShape(Tokens.cardCornerRadius)
    // Modifier order matters in this chain. clip comes before background so the fill is rounded.
    // clickable comes before padding so the padding is part of the tap area. enabled = unlocked
    // stops taps on locked sets.
    Column(
        modifier = Modifier
            .clip(shape)
            .background(colors.surfaceVariant)
            .then(if (selected) Modifier.border(2.dp, colors.selectionHighlight, shape) else Modifier)
            .clickable(enabled = unlocked, onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Box stacks the lock icon over the preview row.
        Box(contentAlignment = Alignment.Center) {
            // Preview tiles in this set's own palette.
            val previewColors = colors.copy(
                tileHueOrigin = set.hueOrigin,
                tileChromaScale = set.chromaScale,
                tileLightnessDelta = set.lightnessDelta,
            )
            // Overriding LocalDorteniaColors here scopes the set's hue, chroma and lightness to the
            // preview tiles only; the name and lock texts below still read the outer colors, so
            // they match the rest of the sheet.
            CompositionLocalProvider(LocalDorteniaColors provides previewColors) {
                // Only this Row is faded, to 35% for locked sets. The lock icon is drawn outside
                // it, so the icon keeps full opacity.
                Row(
                    modifier = Modifier.alpha(if (unlocked) 1f else LOCKED_SWATCH_ALPHA),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each preview value is drawn at SWATCH_TILE size inside the provider, where
                    // the set's palette is in effect.
                    PREVIEW_VALUES.forEach { value ->
                        TileBlock(value = value, size = SWATCH_TILE)
                    }
                }
            }
            if (!unlocked) {
                // 26dp × 0.8 = 20.8dp. The icon uses the outer textPrimary because it sits outside
                // the provider.
                LockIcon(color = colors.textPrimary, size = SWATCH_TILE * 0.8f)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(
                when (set) {
                    TileSet.Classic -> R.string.tile_set_classic
                    TileSet.Aurora -> R.string.tile_set_aurora
                    TileSet.Prism -> R.string.tile_set_prism
                },
            ),
            color = colors.textPrimary,
            fontSize = Tokens.questChipTextSize,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        if (!unlocked) {
            // The unlock threshold set.unlockBest is formatted with NumberFormatter before it is
            // placed into the tile_set_locked string.
            Text(
                text = stringResource(R.string.tile_set_locked, NumberFormatter.format(set.unlockBest)),
                color = colors.textSecondary,
                fontSize = Tokens.questChipTextSize,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * These values set the preview tiles shown in each swatch, the fade applied to locked previews,
 * and the tile size, which also sizes the lock icon.
 */
private val PREVIEW_VALUES = listOf(2L, 16L, 128L)
private const val LOCKED_SWATCH_ALPHA = 0.35f
private val SWATCH_TILE = 26.dp
