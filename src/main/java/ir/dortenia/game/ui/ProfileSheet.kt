/*
 * Builds the player profile sheet: an avatar and editable name, a highest-tile card, four stat
 * cards, an avatar picker that can buy locked avatars with coins, and a dimmed sync placeholder.
 * All data comes in as parameters and every change goes back out through callbacks, so nothing
 * here is stored beyond UI state. Three pieces of remembered state drive it: the price of the last
 * failed purchase in ProfileSheet, the editing flag in NameHero, and the text draft in NameEditor.
 * The drawing helpers at the end render the small icons used by the stat cards and the name
 * buttons.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.R
import ir.dortenia.game.ads.AdCoinRewards
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.GameAnalytics
import ir.dortenia.game.profile.PlayerStats
import ir.dortenia.game.profile.Profile
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

@Composable
fun ProfileSheet(
    profile: Profile,
    best: Long,
    coins: Long,
    stats: PlayerStats,
    onSetAvatar: (Int) -> Unit,
    onSetName: (String) -> Unit,
    onClose: () -> Unit,
    ownedAvatars: Set<Int> = emptySet(),
    onUnlockAvatar: (Int) -> Boolean = { false },
    adCoinRewards: AdCoinRewards? = null,
    onCoinsGranted: () -> Unit = {},
    analytics: GameAnalytics? = null,
) {
    val colors = LocalDorteniaColors.current
    // Holds the price of the last locked avatar the player tried and failed to buy, or null. It
    // lives only in this composition, so closing and reopening the sheet clears the hint.
    var underfundedFor by remember { mutableStateOf<Int?>(null) }

    DorteniaSheet(title = stringResource(R.string.profile_title), onClose = onClose) {
        // ── Hero: avatar + name + edit ──────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The hero avatar is drawn without a selected flag, unlike the picker cells below.
            AvatarIcon(id = profile.avatarId, size = 104.dp)
            Spacer(Modifier.height(12.dp))
            // NameHero owns its own edit toggle; this sheet only passes the current name and the
            // setter through.
            NameHero(name = profile.name, onSetName = onSetName)
        }

        // Spacers set the vertical rhythm: 20dp between sections and 12dp between cards inside a
        // section.
        Spacer(Modifier.height(20.dp))

        // ── Highest tile card ───────────────────────────────────────────────
        HighestCard(highestTile = stats.highestTile)

        Spacer(Modifier.height(12.dp))

        // ── Stats 2×2 grid ──────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first row pairs best score and coin balance. Both are Long and go through the
            // same formatter as the other stats.
            StatCard(
                modifier = Modifier.weight(1f),
                value = NumberFormatter.format(best),
                label = stringResource(R.string.best_label),
                icon = { StatGlyph { statTrophy(colors.primary) } },
            )
            StatCard(
                modifier = Modifier.weight(1f),
                value = NumberFormatter.format(coins),
                label = stringResource(R.string.profile_stat_coins),
                icon = { CoinIcon(size = 28.dp) },
            )
        }
        Spacer(Modifier.height(12.dp))
        // The second row shows games played and quests claimed. Each StatCard receives weight(1f),
        // so the two cards in a row split the width evenly after the 12dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatCard(
                modifier = Modifier.weight(1f),
                value = NumberFormatter.format(stats.gamesPlayed),
                label = stringResource(R.string.profile_stat_games),
                icon = { StatGlyph { statGrid(colors.accent) } },
            )
            StatCard(
                modifier = Modifier.weight(1f),
                value = NumberFormatter.format(stats.questsClaimed),
                label = stringResource(R.string.quests_title),
                icon = { StatGlyph { statStar(colors.celebration) } },
            )
        }

        Spacer(Modifier.height(20.dp))

        // ── Avatar picker: a 4-tile grid per row with a real gap ────────────
        SectionLabel(stringResource(R.string.profile_avatar_section))
        (0 until AVATAR_COUNT).chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clicking a locked avatar immediately attempts to buy it with coins.
                row.forEach { i ->
                    val price = avatarPrice(i)
                    // A cell is locked only if it has a positive price and is not owned. A price
                    // of 0 is always free, even when the id is missing from ownedAvatars.
                    val locked = price > 0 && i !in ownedAvatars
                    AvatarPick(
                        avatarId = i,
                        selected = i == profile.avatarId,
                        onClick = {
                            if (!locked) {
                                // Free or already owned - just select
                                underfundedFor = null
                                // Choosing a free or owned avatar also clears any earlier
                                // shortfall hint, so the hint never stays next to a successful
                                // pick.
                                onSetAvatar(i)
                            } else {
                                // Try to buy with coins. If onUnlockAvatar returns true the avatar
                                // was bought; otherwise remember the price for the hint below.
                                val bought = onUnlockAvatar(i)
                                // This branch never calls onSetAvatar. Whether a bought avatar
                                // also becomes the selected one is up to the onUnlockAvatar
                                // callback.
                                if (bought) {
                                    underfundedFor = null
                                } else {
                                    // Show inline hint below the grid
                                    underfundedFor = price
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        lockedPrice = if (locked) price else null,
                    )
                }
                // Pad short rows so cells keep equal width across all rows.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            // This spacer follows every row, the last one included, so the hint or the sync row
            // below starts 12dp under the grid.
            Spacer(Modifier.height(12.dp))
        }

        // If an attempted purchase failed due to insufficient coins, show an inline hint
        // together with the watch-ad option.
        val short = underfundedFor?.takeIf { it > coins }
        // The hint shows only while the remembered price still exceeds the balance. For example, a
        // failed 500-coin pick with 320 coins shows a need of 180. If an ad then raises coins to
        // 520, takeIf fails and the hint disappears, even though underfundedFor still holds 500. A
        // purchase that fails for some other reason while coins already cover the price shows no
        // hint at all.
        if (short != null) {
            // The shortfall shown is price minus balance, which is always positive here because of
            // the takeIf check above.
            Text(
                text = stringResource(R.string.avatar_need_coins, NumberFormatter.format(short - coins)),
                modifier = Modifier.fillMaxWidth(),
                color = colors.textSecondary,
                fontSize = Tokens.questDescSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The ad offer appears only together with the shortfall text. Its rewards object and
            // analytics may be null and are passed through unchanged.
            Spacer(Modifier.height(10.dp))
            // The placement string tags where the ad was offered, so analytics can tell avatar
            // unlock ads apart from those shown elsewhere.
            WatchAdForCoins(
                rewards = adCoinRewards,
                onGranted = onCoinsGranted,
                placement = "avatar_unlock",
                analytics = analytics,
            )
            // The trailing 12dp here is added to the 20dp below, so the hint block gets extra room
            // before the sync row.
            Spacer(Modifier.height(12.dp))
        }

        // This gap appears whether or not the hint is shown.
        Spacer(Modifier.height(20.dp))

        // Sync is not implemented yet, so it is shown as a clearly-marked
        // "coming soon" placeholder rather than an inert button.
        SyncPlaceholderRow()
        // Breathing room between the last placeholder and the sheet's bottom edge.
        Spacer(Modifier.height(4.dp))
    }
}

// Inline, tappable name editor: a clean label with a pencil that swaps to a token-styled
// inline text field + save button.
@Composable
private fun NameHero(name: String, onSetName: (String) -> Unit) {
    val colors = LocalDorteniaColors.current
    var editing by remember { mutableStateOf(false) }
    if (editing) {
        // The editor's onDone sets editing back to false. NameEditor then leaves the composition,
        // and its draft is thrown away with it.
        NameEditor(name = name, onSetName = onSetName, onDone = { editing = false })
    } else {
        // Clean label + an adjacent edit affordance (pencil in a soft circle).
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank name, whether empty or only whitespace, is shown as a fixed fallback label.
            // The stored name is not touched.
            Text(
                text = name.ifBlank { "بازیکن" },
                color = colors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // The label is read here, outside the semantics lambda, because stringResource is
            // composable and cannot be called inside that non-composable block.
            val editLabel = stringResource(R.string.profile_edit_name)
            // The edit button is a 32dp tappable circle. Its only visible content is a drawn
            // pencil, so the content description is what screen readers announce.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(colors.surfaceVariant)
                    .clickable { editing = true }
                    .semantics { contentDescription = editLabel },
                contentAlignment = Alignment.Center,
            ) {
                // The pencil is 16dp inside the 32dp circle, which leaves an 8dp margin on each
                // side.
                Canvas(Modifier.size(16.dp)) { pencilGlyph(colors.textSecondary) }
            }
        }
    }
}

@Composable
private fun NameEditor(name: String, onSetName: (String) -> Unit, onDone: () -> Unit) {
    val colors = LocalDorteniaColors.current
    // The draft is seeded from name only once, since remember has no key. A change to name from
    // outside while the editor is open is not picked up. Each new editing session starts fresh
    // from the current name.
    val draft = remember { mutableStateOf(name) }
    val saveLabel = stringResource(R.string.profile_save_name)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The field copies the ambient text style and overrides colour, size and weight, so any
        // other inherited settings still apply.
        val baseTextStyle = LocalTextStyle.current.copy(
            color = colors.textPrimary,
            fontSize = Tokens.questDescSize,
            fontWeight = FontWeight.Bold,
        )
        // Every keystroke updates the draft and also calls onSetName at once. The name is saved as
        // it is typed, not when the tick is pressed.
        BasicTextField(
            value = draft.value,
            onValueChange = {
                draft.value = it
                onSetName(it)
            },
            modifier = Modifier.weight(1f),
            textStyle = baseTextStyle,
            singleLine = true,
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surfaceVariant)
                        .border(1.dp, colors.border, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) { inner() }
            },
        )
        // The tick only calls onDone to close the editor. Because edits were already pushed out as
        // they were typed, closing never discards changes.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(colors.primary)
                .clickable { onDone() }
                .semantics { contentDescription = saveLabel },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size(18.dp)) { tickGlyph(colors.onPrimary) }
        }
    }
}

// The player's top tile. When somebody has played, the card leads with their best
// tile in the game's own art; a fresh profile shows a quiet em-dash placeholder
// instead.
@Composable
private fun HighestCard(highestTile: Long) {
    // The card is tinted with the primary colour at 12% alpha and outlined at 45%, so it stands
    // out from the neutral stat cards below.
    val colors = LocalDorteniaColors.current
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.primary.copy(alpha = 0.12f))
            .border(1.5.dp, colors.primary.copy(alpha = 0.45f), shape)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Values of 2 and above are drawn as a real tile. A value of 0 or 1 falls through to the
        // dash box, which has the same 56dp size, so the layout stays the same in both cases.
        if (highestTile >= 2) {
            TileBlock(value = highestTile, size = 56.dp)
        } else {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(Tokens.tileCornerRadius))
                    .background(colors.surfaceRecessed),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "—",
                    color = colors.textSecondary,
                    fontSize = Tokens.scoreValueTextSize,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // weight(1f) lets the text column take the remaining width after the 56dp tile and the
        // 14dp gap.
        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.profile_highest_card),
                color = colors.textPrimary,
                fontSize = Tokens.questDescSize,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // "Local" sits under the headline rather than inline with it.
            LocalChip()
        }
    }
}

@Composable
private fun LocalChip() {
    val colors = LocalDorteniaColors.current
    // RoundedCornerShape(50) is a 50 percent corner, which turns the box into a pill whatever its
    // width.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(colors.surfaceRecessed)
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Text(
            text = stringResource(R.string.profile_local),
            color = colors.textSecondary,
            fontSize = Tokens.questChipTextSize,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The caller's modifier comes first in the chain, so weight and any sizing apply before the clip,
 * background and border.
 */
@Composable
private fun StatCard(modifier: Modifier, value: String, label: String, icon: @Composable () -> Unit) {
    val colors = LocalDorteniaColors.current
    val shape = RoundedCornerShape(Tokens.cardCornerRadius)
    Column(
        modifier = modifier
            .clip(shape)
            .background(colors.surfaceVariant)
            .border(1.dp, colors.border, shape)
            .padding(Tokens.cardPadding),
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon slot is fixed at the top of the card; each caller supplies a 28dp glyph so all
        // four cards line up.
        icon()
        Spacer(Modifier.height(10.dp))
        Text(
            text = value,
            color = colors.textPrimary,
            fontSize = Tokens.scoreValueTextSize,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = Tokens.questChipTextSize,
        )
    }
}

@Composable
private fun AvatarPick(
    avatarId: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    lockedPrice: Int? = null,
) {
    // Each picker cell shows the avatar, then either a coin price when locked or the avatar's name
    // when not.
    val colors = LocalDorteniaColors.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A remembered interaction source with indication set to null removes the tap ripple, so a
        // tap shows only the selection or purchase result.
        val interaction = remember { MutableInteractionSource() }
        // Locked avatars are dimmed with the shared disabled alpha but stay clickable, because
        // tapping one is how a purchase is attempted.
        AvatarIcon(
            id = avatarId,
            selected = selected,
            size = 56.dp,
            modifier = Modifier
                .alpha(if (lockedPrice != null) Tokens.powerUpDisabledAlpha else 1f)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        )
        Spacer(Modifier.height(5.dp))
        // The price is stored as Int but formatted as Long to reuse the same formatter as the
        // stats.
        if (lockedPrice != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                CoinIcon(size = 12.dp)
                Text(
                    text = NumberFormatter.format(lockedPrice.toLong()),
                    color = colors.textSecondary,
                    fontSize = Tokens.questChipTextSize,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            // The selected avatar's name is bold and in primary text colour; the others use medium
            // weight in secondary colour.
            Text(
                text = stringResource(avatarLabelRes(avatarId)),
                color = if (selected) colors.textPrimary else colors.textSecondary,
                fontSize = Tokens.questChipTextSize,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}

// ── Sync — not implemented yet ─────────────────────────────────────────────────

// Shown dimmed with a clear "coming soon" badge.
@Composable
private fun SyncPlaceholderRow() {
    // The whole row, badge included, is drawn at 55% alpha. No click handler is attached anywhere
    // in this row.
    val colors = LocalDorteniaColors.current
    // Render via the shared SettingRow so the label gets the same start/badge rhythm.
    SettingRow(
        label = stringResource(R.string.profile_sync),
        modifier = Modifier.alpha(0.55f),
    ) {
        // Clearly labeled future feature — a "Soon" badge, explicitly not an active button.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(colors.surfaceRecessed)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            Text(
                text = stringResource(R.string.profile_soon),
                color = colors.textSecondary,
                fontSize = Tokens.questChipTextSize,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// ── Illustrative glyphs ────────────────────────────────────────────────────────

@Composable
private fun StatGlyph(draw: DrawScope.() -> Unit) {
    // Each stat glyph draws into a fixed 28dp canvas, so every proportion in the helpers below is
    // a fraction of that box.
    Canvas(modifier = Modifier.size(28.dp)) { draw() }
}

/**
 * The trophy is built top to bottom: the cup runs from 18% to 56% of the height, the stem from 56%
 * to 74%, and the base from 74% to 84%.
 */
private fun DrawScope.statTrophy(color: Color) {
    val w = size.width
    val h = size.height
    val cup = Path().apply {
        moveTo(w * 0.26f, h * 0.18f)
        lineTo(w * 0.74f, h * 0.18f)
        // Two quadratic curves meet at the bottom centre of the cup, giving the bowl a rounded
        // base between the straight rim and that point.
        quadraticTo(w * 0.72f, h * 0.52f, w * 0.5f, h * 0.56f)
        quadraticTo(w * 0.28f, h * 0.52f, w * 0.26f, h * 0.18f)
        close()
    }
    drawPath(cup, color)
    // The stem is 10% of the width, placed from 0.45w to 0.55w, so it stays centred under the cup.
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.45f, h * 0.56f),
        size = Size(w * 0.1f, h * 0.18f),
        cornerRadius = CornerRadius(w * 0.02f),
    )
    // The base spans 0.3w to 0.7w, which is wider than the stem, to form the foot of the trophy.
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.3f, h * 0.74f),
        size = Size(w * 0.4f, h * 0.1f),
        cornerRadius = CornerRadius(w * 0.04f),
    )
}

/**
 * Four rounded squares form a 2×2 grid. Each tile is 0.34w with a 0.10w gap. The first column and
 * row start at a = 0.13w, the second at b = 0.57w, so the far edge ends at 0.91w.
 */
private fun DrawScope.statGrid(color: Color) {
    val w = size.width
    val tile = w * 0.34f
    val a = w * 0.13f
    val b = a + tile + w * 0.10f
    // The corner radius is 28% of the tile side, so corners stay proportional when the glyph size
    // changes.
    val r = CornerRadius(tile * 0.28f)
    drawRoundRect(color, Offset(a, a), Size(tile, tile), r)
    drawRoundRect(color, Offset(b, a), Size(tile, tile), r)
    drawRoundRect(color, Offset(a, b), Size(tile, tile), r)
    drawRoundRect(color, Offset(b, b), Size(tile, tile), r)
}

private fun DrawScope.statStar(color: Color) {
    // Passes the canvas centre and two radii, 46% and 20% of the shorter side, to sparklePath,
    // then fills the resulting path.
    drawPath(sparklePath(center, size.minDimension * 0.46f, size.minDimension * 0.20f), color)
}

private fun DrawScope.pencilGlyph(color: Color) {
    val w = size.width
    val h = size.height
    // A simple angled stroke: barrel + tip, built from round caps for a soft feel.
    drawLine(color, Offset(w * 0.72f, h * 0.24f), Offset(w * 0.34f, h * 0.62f), w * 0.16f, StrokeCap.Round)
    // The second stroke continues from the barrel's end at the same width, so the two strokes join
    // smoothly under their round caps.
    drawLine(color, Offset(w * 0.34f, h * 0.62f), Offset(w * 0.24f, h * 0.78f), w * 0.16f, StrokeCap.Round)
    // The last stroke is narrower at 10% of the width and turns back from the tip, giving the
    // point its shape.
    drawLine(color, Offset(w * 0.24f, h * 0.78f), Offset(w * 0.4f, h * 0.70f), w * 0.10f, StrokeCap.Round)
}

private fun DrawScope.tickGlyph(color: Color) {
    val w = size.width
    val h = size.height
    // The path is left open, with no close() call, because it is meant to be stroked as a check
    // mark, not filled.
    val path = Path().apply {
        moveTo(w * 0.2f, h * 0.54f)
        lineTo(w * 0.42f, h * 0.74f)
        lineTo(w * 0.8f, h * 0.28f)
    }
    // The stroke width is 14% of the shorter side. With the 18dp canvas used by the save button,
    // that is about 2.5dp.
    drawPath(path, color, style = Stroke(width = size.minDimension * 0.14f, cap = StrokeCap.Round))
}
