package ir.dortenia.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.dortenia.game.R
import ir.dortenia.game.ui.theme.DorteniaColors
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * Ids below this cost 0, and AVATAR_PRICES begins at this id.
 */
const val AVATAR_FREE_COUNT = 4

/**
 * The avatar collection, indexed by avatar id (wrapped modulo [AVATAR_COUNT]).
 *
 * The first [AVATAR_FREE_COUNT] (Fox / Owl / Cat / Turtle) are free; the rest
 * cost coins (see [avatarPrice]).
 */
val avatars: List<AvatarDef> = listOf(
    AvatarDef(R.string.avatar_fox, "🦊", AvatarTone.Sunshine),     // 0 — free
    AvatarDef(R.string.avatar_owl, "🦉", AvatarTone.Grape),        // 1 — free
    AvatarDef(R.string.avatar_cat, "🐱", AvatarTone.Sky),          // 2 — free
    AvatarDef(R.string.avatar_turtle, "🐢", AvatarTone.Mint),      // 3 — free
    AvatarDef(R.string.avatar_lion, "🦁", AvatarTone.Sunshine),    // 4
    AvatarDef(R.string.avatar_panda, "🐼", AvatarTone.Mint),       // 5
    AvatarDef(R.string.avatar_eagle, "🦅", AvatarTone.Sky),        // 6
    AvatarDef(R.string.avatar_peacock, "🦚", AvatarTone.Grape),    // 7
    AvatarDef(R.string.avatar_dragon, "🐉", AvatarTone.Rose),      // 8
    AvatarDef(R.string.avatar_wolf, "🐺", AvatarTone.Sky),         // 9
    AvatarDef(R.string.avatar_unicorn, "🦄", AvatarTone.Coin),     // 10
    AvatarDef(R.string.avatar_tiger, "🐯", AvatarTone.Rose),       // 11
)

/**
 * Derived from the list, so adding an avatar changes the wrap modulus used by avatarLabelRes and
 * AvatarIcon.
 */
val AVATAR_COUNT = avatars.size

/** Coin prices for the paid avatars, starting at id [AVATAR_FREE_COUNT]. */
private val AVATAR_PRICES = listOf(150, 200, 300, 400, 500, 650, 800, 1000)

/** Coin price per avatar id. The first [AVATAR_FREE_COUNT] ids are always free; ids past the list use the last price. */
fun avatarPrice(id: Int): Int {
    // This also catches negative ids, which are priced 0 rather than wrapped as labels are.
    if (id < AVATAR_FREE_COUNT) return 0
    // Index is id minus the free count, e.g. id 6 → index 2 → 300. Ids beyond 11 reuse 1000.
    return AVATAR_PRICES.getOrElse(id - AVATAR_FREE_COUNT) { AVATAR_PRICES.last() }
}

/** Localized display name for an avatar id. Wraps modulo [AVATAR_COUNT] for stale indices. */
fun avatarLabelRes(id: Int): Int {
    // Kotlin % keeps the dividend's sign, so a second modulo is needed. With 12 avatars, -1 → -1 +
    // 12 → 11.
    val safe = ((id % AVATAR_COUNT) + AVATAR_COUNT) % AVATAR_COUNT
    return avatars[safe].nameRes
}

fun avatarToneColor(tone: AvatarTone, colors: DorteniaColors): Color = when (tone) {
    AvatarTone.Grape -> colors.primary
    AvatarTone.Sunshine -> Tokens.trophyGold
    AvatarTone.Mint -> Tokens.questEasy
    AvatarTone.Sky -> Tokens.questMedium
    AvatarTone.Rose -> Tokens.magnetColor
    AvatarTone.Coin -> Tokens.coinFill
}

/**
 * Renders an avatar as a circle with a tone-tinted background and the glyph
 * centered. Optional [selected] flag adds a brand-primary outline ring.
 */
@Composable
fun AvatarIcon(id: Int, size: Dp, modifier: Modifier = Modifier, selected: Boolean = false) {
    val c = LocalDorteniaColors.current
    // Same wrap as avatarLabelRes, so the icon and label agree for any id.
    val safe = ((id % AVATAR_COUNT) + AVATAR_COUNT) % AVATAR_COUNT
    val def = avatars[safe]
    val tone = avatarToneColor(def.tone, c)
    // Clip comes before background, so the tint at 0.85 alpha fills only the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(tone.copy(alpha = 0.85f))
            .then(
                if (selected) {
                    Modifier.border(width = 3.dp, color = c.primary, shape = CircleShape)
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph is half the circle's dp value as sp, e.g. 48.dp gives 24.sp, so it also follows
        // font scaling.
        Text(
            text = def.glyph,
            style = TextStyle(
                fontSize = (size.value * 0.5f).sp,
                fontFamily = FontFamily.Default,
            ),
        )
    }
}
