/*
 * Renders a catalog sheet of board shapes as cards, two per row, with each card's actions chosen
 * from its lock, progress and confirmation state. ShapesSheet keeps the sheet-wide state: which
 * card is confirming a restart, which is confirming a purchase, and the price of a purchase the
 * player could not afford. It passes each card booleans derived from that state and callbacks that
 * change it. ShapeCard turns a tap into one of those callbacks, and ShapeMiniature paints the
 * shape's playable cells as a centred grid of tiles. The parent's onPlay and onUnlock are the only
 * ways out.
 */
package ir.dortenia.game.ui

import androidx.annotation.StringRes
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.dortenia.game.R
import ir.dortenia.game.ads.AdCoinRewards
import ir.dortenia.game.engine.BoardShape
import ir.dortenia.game.engine.Shapes
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.net.GameAnalytics
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import ir.dortenia.game.ui.theme.LocalDorteniaColors

/** The Shapes catalog: every board shape as a miniature card, two per row; a card
 *  plays its shape, continues or restarts it, or offers to unlock it. */
@Composable
fun ShapesSheet(
    coins: Long,
    ownedShapes: Set<String>,
    bests: Map<String, Long>,
    inProgress: Set<String>,
    priceOf: (String) -> Int,
    onPlay: (shapeId: String, restart: Boolean) -> Unit,
    onUnlock: (shapeId: String) -> Boolean,
    onClose: () -> Unit,
    adCoinRewards: AdCoinRewards? = null,
    onCoinsGranted: () -> Unit = {},
    analytics: GameAnalytics? = null,
) {
    val colors = LocalDorteniaColors.current
    // Only one card can be showing its "restart" confirmation at a time.
    var confirmingRestart by remember { mutableStateOf<String?>(null) }
    // Same for confirming a purchase: at most one card asks at a time.
    var confirmingUnlock by remember { mutableStateOf<String?>(null) }
    // Price of a shape the player couldn't afford: shows the shortfall and offers
    // a rewarded ad for coins.
    var pendingPrice by remember { mutableStateOf<Int?>(null) }

    DorteniaSheet(title = stringResource(R.string.shapes_title), onClose = onClose) {
        // A short intro, then two shapes per row, in catalog order.
        Text(
            stringResource(R.string.shapes_subtitle),
            color = colors.textSecondary,
            fontSize = Tokens.questDescSize,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(16.dp))

        // chunked(2) keeps catalog order. With an odd number of shapes, the last row holds a
        // single shape.
        Shapes.ALL.chunked(2).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (shape in row) {
                    // A price of zero means the shape is free: it counts as unlocked even when it
                    // is not in ownedShapes.
                    val price = priceOf(shape.id)
                    ShapeCard(
                        shape = shape,
                        locked = price > 0 && shape.id !in ownedShapes,
                        price = price,
                        best = bests[shape.id] ?: 0L,
                        inProgress = shape.id in inProgress,
                        confirmingRestart = confirmingRestart == shape.id,
                        confirmingUnlock = confirmingUnlock == shape.id,
                        onPlay = { restart -> confirmingRestart = null; onPlay(shape.id, restart) },
                        onAskRestart = { confirmingRestart = shape.id },
                        onCancelRestart = { confirmingRestart = null },
                        onAskUnlock = { confirmingRestart = null; if (coins >= price) { pendingPrice = null; confirmingUnlock = shape.id } else { confirmingUnlock = null; pendingPrice = price } },
                        onCancelUnlock = { confirmingUnlock = null },
                        onConfirmUnlock = { confirmingUnlock = null; pendingPrice = if (!onUnlock(shape.id)) price else null },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pads a one-card row with an empty weighted slot, so the lone card keeps half the
                // width instead of stretching across the row.
                repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(12.dp))
        }
        val shortfallPrice = pendingPrice
        // The section shows only while the recorded price is above the current coins. With 300
        // coins and a price of 500 it asks for 200 more. Once coins reach the price, for example
        // after an ad reward, the section hides even though pendingPrice is still set.
        if (shortfallPrice != null && shortfallPrice > coins) {
            Text(
                stringResource(R.string.shape_need_coins, NumberFormatter.format(shortfallPrice - coins)),
                color = colors.textSecondary,
                fontSize = Tokens.questDescSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            // The placement string is passed along with the optional rewards and analytics
            // objects; granted coins are reported through onCoinsGranted.
            WatchAdForCoins(
                rewards = adCoinRewards,
                onGranted = onCoinsGranted,
                placement = "shape_unlock",
                analytics = analytics,
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** Light, deterministic difficulty (easiest → hardest). */
private fun tierOf(id: String): ShapeTier = when (id) {
    "crown", "rocket" -> ShapeTier.Hard
    "heart", "house", "mushroom", "diamond" -> ShapeTier.Easy
    else -> ShapeTier.Medium
}

/**
 * Maps a tier to the string resource used for its chip label.
 */
private fun label(tier: ShapeTier): Int = when (tier) {
    ShapeTier.Easy -> R.string.shape_tier_easy
    ShapeTier.Medium -> R.string.shape_tier_medium
    ShapeTier.Hard -> R.string.shape_tier_hard
}

/**
 * Easy and Medium use fixed token colours, while Hard takes the theme's danger colour, so only
 * Hard follows the current theme.
 */
private fun color(tier: ShapeTier, colors: DorteniaColors): Color = when (tier) {
    ShapeTier.Easy -> Tokens.questEasy
    ShapeTier.Medium -> Tokens.questMedium
    ShapeTier.Hard -> colors.danger
}

/** The display name of each shape id; unknown ids fall back to the rocket's name. */
@StringRes fun shapeNameRes(id: String): Int = when (id) {
    "cat" -> R.string.shape_cat
    "crown" -> R.string.shape_crown
    "diamond" -> R.string.shape_diamond
    "drop" -> R.string.shape_drop
    "fish" -> R.string.shape_fish
    "heart" -> R.string.shape_heart
    "house" -> R.string.shape_house
    "mushroom" -> R.string.shape_mushroom
    "rocket" -> R.string.shape_rocket
    "tree" -> R.string.shape_tree
    else -> R.string.shape_rocket
}

/**
 * One shape card: miniature, name with tier chip, best score, then one action area picked from the
 * lock, confirmation and progress flags. It owns no state and reports every choice through its
 * callbacks to ShapesSheet.
 */
@Composable
private fun ShapeCard(
    shape: BoardShape,
    locked: Boolean,
    price: Int,
    best: Long,
    inProgress: Boolean,
    confirmingRestart: Boolean,
    confirmingUnlock: Boolean,
    onPlay: (restart: Boolean) -> Unit,
    onAskRestart: () -> Unit,
    onCancelRestart: () -> Unit,
    onAskUnlock: () -> Unit,
    onCancelUnlock: () -> Unit,
    onConfirmUnlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Taps on the card itself are ignored while it's asking for a confirmation.
    val colors = LocalDorteniaColors.current
    val canTap = !confirmingUnlock && !confirmingRestart
    val displayName = stringResource(shapeNameRes(shape.id))
    val tier = tierOf(shape.id)
    val cardShape = RoundedCornerShape(Tokens.cardCornerRadius)
    val lockedDesc = stringResource(R.string.shape_locked_desc, displayName)
    // The remembered interaction source together with indication = null gives the whole card a tap
    // target without a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier
            .clip(cardShape)
            .background(colors.surfaceVariant)
            .border(1.dp, colors.border, cardShape)
            .clickable(interactionSource = interactionSource, indication = null) {
                if (canTap) {
                    // A card tap on an unlocked shape plays without restarting, which continues a
                    // game in progress. A locked shape goes through the unlock flow instead.
                    if (locked) onAskUnlock() else onPlay(false)
                }
            }
            .then(if (locked) Modifier.semantics { contentDescription = lockedDesc } else Modifier)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .height(92.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            ShapeMiniature(
                shape = shape,
                locked = locked,
                modifier = Modifier.size(
                    width = 84.dp,
                    height = 92.dp,
                ),
            )
        }

        Spacer(Modifier.height(8.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                displayName,
                color = colors.textPrimary,
                fontSize = Tokens.questDescSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The chip uses the tier colour for its text and the same colour at 14% alpha for its
            // pill background.
            Text(
                stringResource(label(tier)),
                color = color(tier, colors),
                fontSize = Tokens.questChipTextSize,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(color(tier, colors).copy(alpha = 0.14f))
                    .padding(horizontal = 7.dp, vertical = 1.dp),
            )
        }

        Spacer(Modifier.height(2.dp))

        // A blank line when there's no best yet keeps every card the same height.
        Text(
            if (best > 0) stringResource(R.string.shape_best, NumberFormatter.format(best)) else " ",
            color = colors.textSecondary,
            fontSize = Tokens.questChipTextSize,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )

        Spacer(Modifier.height(10.dp))

        // Branch order matters. A locked shape shows its purchase prompt or its price before any
        // restart or progress state is considered, so a restart prompt never shows on a locked
        // card.
        if (locked && confirmingUnlock) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.shape_unlock_confirm_title, NumberFormatter.format(price.toLong())),
                    color = colors.textPrimary,
                    fontSize = Tokens.questChipTextSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(6.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel reuses the restart prompt's "no" label and only clears the purchase
                    // prompt.
                    SmallAction(stringResource(R.string.shape_restart_confirm_no), primary = false, onCancelUnlock)
                    SmallAction(stringResource(R.string.shape_unlock_confirm_yes), primary = true, onConfirmUnlock)
                }
            }
        } else if (locked) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CoinIcon(14.dp)
                Text(
                    NumberFormatter.format(price.toLong()),
                    color = colors.textPrimary,
                    fontSize = Tokens.questDescSize,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else if (confirmingRestart) {
            // Only reached for unlocked shapes whose card holds the sheet's restart confirmation.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.shape_restart_confirm_title),
                    color = colors.textPrimary,
                    fontSize = Tokens.questChipTextSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SmallAction(stringResource(R.string.shape_restart_confirm_no), primary = false, onCancelRestart)
                    // Confirming passes restart = true; the parent clears the restart prompt
                    // before forwarding the shape id.
                    SmallAction(stringResource(R.string.shape_restart_confirm_yes), primary = true) { onPlay(true) }
                }
            }
        } else if (inProgress) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Restart does not start anything by itself; it only asks the sheet to show this
                // card's confirmation.
                SmallAction(stringResource(R.string.shape_restart), primary = false, onAskRestart)
                SmallAction(stringResource(R.string.shape_continue), primary = true) { onPlay(false) }
            }
        } else {
            // A shape with no saved game gets a single Play action, which never restarts.
            SmallAction(stringResource(R.string.shape_play), primary = true) { onPlay(false) }
        }
    }
}

/**
 * A pill-shaped text button. The primary style uses the theme's primary colours; otherwise it uses
 * the recessed surface with normal text colour.
 */
@Composable
private fun SmallAction(text: String, primary: Boolean, onClick: () -> Unit) {
    val colors = LocalDorteniaColors.current
    Text(
        text,
        color = if (primary) colors.onPrimary else colors.textPrimary,
        fontSize = Tokens.questChipTextSize,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (primary) colors.primary else colors.surfaceRecessed)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/**
 * A shape drawn as a grid of rounded tiles in the board's tile palette. Cells outside
 * the shape's mask aren't drawn; a locked shape is painted flat and slightly faded.
 */
@Composable
fun ShapeMiniature(shape: BoardShape, locked: Boolean, modifier: Modifier = Modifier) {
    val colors = LocalDorteniaColors.current
    // A fixed tile tone per cell, seeded by row, column and the length of the shape id.
    val tiles = remember(shape.id, colors) {
        // The exponent is (row·2 + col·3 + id length) mod 7 plus 1, so it ranges from 1 to 7. For
        // row 1, col 2 and the id "cat": 2 + 6 + 3 = 11, 11 mod 7 = 4, plus 1 gives 5, so 1 shl 5
        // = 32 is passed to tileVisual.
        List(shape.rows) { row ->
            List(shape.columns) { col ->
                colors.tileVisual(1L shl ((row * 2 + col * 3 + shape.id.length) % 7 + 1)).background
            }
        }
    }
    // A locked shape is drawn at 90% opacity in addition to its flat tile colour.
    Canvas(modifier.alpha(if (locked) 0.9f else 1f)) {
        // Gaps between tiles are 14% of a tile's side.
        val cell = minOf(
            size.width / (shape.columns + (shape.columns - 1) * 0.14f),
            size.height / (shape.rows + (shape.rows - 1) * 0.14f),
        )
        // Continuing the example, the gap is about 1.92, giving a grid width of about 76.35. That
        // leaves about 3.82 of margin on each side horizontally and none vertically.
        val gap = cell * 0.14f
        // Centre the whole grid in the canvas.
        val gridW = cell * shape.columns + gap * (shape.columns - 1)
        val gridH = cell * shape.rows + gap * (shape.rows - 1)
        val originX = (size.width - gridW) / 2f
        val originY = (size.height - gridH) / 2f
        // Corner radius scales with the tile, at 26% of its side.
        val corner = CornerRadius(cell * 0.26f)
        for (row in 0 until shape.rows) {
            for (col in 0 until shape.columns) {
                // Masked-out cells are skipped but keep their slot in the grid, so the shape's
                // outline stays in place rather than collapsing.
                if (!shape.mask.isPlayable(row, col)) continue
                // Locked shapes ignore the per-cell palette and paint every playable cell in one
                // recessed surface colour.
                val tileColor = if (locked) colors.surfaceRecessed else tiles[row][col]
                drawRoundRect(
                    color = tileColor,
                    topLeft = Offset(originX + col * (cell + gap), originY + row * (cell + gap)),
                    size = Size(cell, cell),
                    cornerRadius = corner,
                )
            }
        }
    }
}
