/*
 * Draws a three-tile celebration strip in Compose: a dimmed earlier tile, an enlarged glowing hero
 * tile with a crown and sparkle burst, and a faded next tile with a padlock badge. One
 * LadderMotion from rememberLadderMotion holds the progress values, and the graphicsLayer and
 * Canvas lambdas read them while drawing rather than during composition. When reduce motion is on,
 * no entrance animations are launched, so the values stay at whatever LadderMotion starts them at.
 * The crown and padlock are paths built from fractions of their canvas size, so they scale with
 * any Dp size.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Animation timings.
internal const val SETTLE_MS = 220
private const val BURST_MS = 520
internal const val WIGGLE_MS = 360
internal const val CROWN_DELAY_MS = 260L
internal const val NEXT_DELAY_MS = 380L
internal const val HERO_DELAY_MS = 70L

/**
 * Even-indexed sparkles are full size and odd ones are smaller, so this count alternates the two
 * sizes around the circle.
 */
private const val SPARKLES = 8
/**
 * An angle offset in radians, added to every sparkle's angle so the first one does not sit exactly
 * on the horizontal axis.
 */
private const val SPARKLE_ROTATION = 0.28f
/**
 * Corner radius as a share of tile size: 46dp gives 9.2dp corners and 78dp gives 15.6dp.
 */
private const val RADIUS_FRACTION = 0.2f
private const val LOCKED_ALPHA = 0.55f
/**
 * Peak badge tilt; lockShake's output, at most about 1, is multiplied by this.
 */
private const val LOCK_WIGGLE_DEGREES = 14f
/** The hero tile grows from this scale up to full size while it fades in. */
internal const val HERO_START_SCALE = 0.35f
/**
 * The crown starts tipped by this many degrees and rotates level as it lands.
 */
private const val CROWN_TIP_DEGREES = 14f
private val SIDE_TILE = 46.dp
private val HERO_TILE = 78.dp
private val LOCK_BADGE = 22.dp
private val HERO_GLOW = 20.dp
private val CROWN_SIZE = 32.dp
private val CROWN_DROP = 26.dp
private val SETTLE_RISE = 10.dp
/**
 * Every rung reserves this height for a header, even an empty one.
 */
private val HEADER_HEIGHT = 30.dp
private val HEADER_GAP = 4.dp

/**
 * Three-rung ladder: the previous tile, the current hero tile with its crown and
 * sparkle burst, and the locked next tile under its label.
 */
@Composable
fun BlockLadder(previous: Long, current: Long, next: Long, nextLabel: String) {
    val motion = rememberLadderMotion()
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Previous rung settles in.
        Rung {
            Box(
                modifier =
                    Modifier.graphicsLayer {
                        settleIn(motion.prevRung.value)
                    },
            ) {
                TileBlock(
                    value = previous,
                    size = SIDE_TILE,
                    cornerRadius = SIDE_TILE * RADIUS_FRACTION,
                )
            }
        }

        // Current rung: sparkle burst behind the growing hero tile, crown above.
        Rung {
            Box(contentAlignment = Alignment.TopCenter) {
                Box(contentAlignment = Alignment.Center) {
                    // matchParentSize does not add to the box's size, so the box is sized by the
                    // hero tile and the burst is scaled to that.
                    Canvas(Modifier.matchParentSize()) {
                        drawSparkleBurst(motion.burst.value)
                    }
                    Box(
                        modifier =
                            Modifier.graphicsLayer {
                                val v = motion.hero.value
                                scaleX = v
                                scaleY = v
                                // Alpha rises from 0 at the start scale to 1 by scale 0.65: at v =
                                // 0.5, (0.5 − 0.35) / 0.3 = 0.5.
                                alpha = ((v - HERO_START_SCALE) / 0.3f).coerceIn(0f, 1f)
                            },
                    ) {
                        HeroBlock(current)
                    }
                }
                // The crown sits half above the hero tile; it fades in early,
                // drops from above and tips level as it lands.
                CrownIcon(
                    size = CROWN_SIZE,
                    modifier =
                        Modifier
                            .offset(y = -(CROWN_SIZE / 2))
                            .graphicsLayer {
                                val crownProgress = motion.crown.value
                                // Tripling the progress makes the crown fully opaque by one third
                                // of the way, so it is visible for most of its fall.
                                alpha = (3f * crownProgress).coerceIn(0f, 1f)
                                val settle = 1f - crownProgress
                                // At progress 0 the crown is 26dp higher and tilted −14°; at 0.5
                                // it is 13dp higher and tilted −7°; at 1 it rests with no tilt.
                                translationY = -CROWN_DROP.toPx() * settle
                                rotationZ = settle * -CROWN_TIP_DEGREES
                            },
                )
            }
        }

        // Next rung: label header over the locked tile.
        Rung(header = { NextLabel(nextLabel) }) {
            Box(
                modifier =
                    Modifier.graphicsLayer {
                        settleIn(motion.nextRung.value)
                    },
            ) {
                // The wiggle is passed as a lambda, so the value is read inside the badge's
                // graphicsLayer and not in this composable.
                LockedBlock(next, wiggle = { lockShake(motion.lockWiggle.value) })
            }
        }
    }
}

// —— pieces ——————————————————————————————————————————————————————————————————————

// Motion state for the ladder; the entrance animations are skipped when reduce motion is on.
@Composable
private fun rememberLadderMotion(): LadderMotion {
    // The reduce flag is read once by remember, so a later change does not rebuild the motion
    // object.
    val reduce = LocalReduceMotion.current
    val m = remember { LadderMotion(reduce) }
    // Keyed on Unit, the effect runs once while this call stays in composition, and the coroutines
    // it starts end when it leaves.
    LaunchedEffect(Unit) {
        if (reduce) return@LaunchedEffect
        // Each stage animates on its own coroutine.
        launch { animatePrevRung(m) }
        // Unlike the other stages, the hero stage also gets the effect's CoroutineScope.
        launch { animateHero(this, m) }
        launch { animateCrown(m) }
        launch { animateNextRung(m) }
    }
    return m
}

// A 0..1 progress turned into a damped back-and-forth shake; zero outside the animation.
private fun lockShake(p: Float): Float =
    if (p <= 0f || p >= 1f) 0f else sin(5f * p * PI.toFloat()) * (1f - p)

// Fades, grows and lifts a rung into place as v goes from 0 to 1.
private fun GraphicsLayerScope.settleIn(v: Float) {
    alpha = v
    // Scale goes from 0.82 to 1; at v = 0.5 the rung is half opaque, at 0.91 scale, and 5dp low.
    val scale = 0.18f * v + 0.82f
    scaleX = scale
    scaleY = scale
    translationY = (1f - v) * SETTLE_RISE.toPx()
}

// Sparkles flying out from the center and fading as p goes from 0 to 1.
private fun DrawScope.drawSparkleBurst(p: Float) {
    // Nothing is drawn at 0 or 1, so no sparkles show before the burst starts or after it ends.
    if (p <= 0f || p >= 1f) return
    val c = Offset(size.width / 2f, size.height / 2f)
    val reach = size.minDimension * 1.1f
    val fade = 1f - p
    for (i in 0 until SPARKLES) {
        val big = if (i % 2 == 0) 1f else 0.72f
        // Sparkles are spaced 2π/8, or 45°, apart.
        val angle = i / SPARKLES.toFloat() * 2f * PI.toFloat() + SPARKLE_ROTATION
        // Distance eases out from 0.38 × reach toward 1.0 × reach for large sparkles and about
        // 0.83 × reach for small ones, because 1 − fade² rises fast early.
        val dist = (0.62f * big * (1f - fade * fade) + 0.38f) * reach
        val pos = Offset(c.x + cos(angle) * dist, c.y + sin(angle) * dist)
        // Sparkle size shrinks linearly to zero as fade falls, alongside the alpha in the next
        // call.
        val s = 0.11f * reach * big * fade
        drawPath(sparklePath(pos, s, 0.34f * s), Tokens.coinHighlight.copy(alpha = fade))
    }
}

// One tile of the ladder: an optional `header` in a fixed-height slot above the block,
// so every block sits at the same height.
@Composable
private fun Rung(
    header: @Composable () -> Unit = {},
    block: @Composable () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Bottom alignment keeps a label just above the gap, whatever its height within the slot.
        Box(Modifier.height(HEADER_HEIGHT), contentAlignment = Alignment.BottomCenter) {
            header()
        }
        Spacer(Modifier.height(HEADER_GAP))
        block()
    }
}

@Composable
private fun NextLabel(nextLabel: String) {
    Text(
        text = nextLabel,
        color = LocalDorteniaColors.current.textSecondary,
        fontSize = Tokens.homeMilestoneLabelSize,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun HeroBlock(value: Long) {
    val palette = LocalDorteniaColors.current
    // The shadow uses the tile's own rounded shape so the glow follows its corners, and clip =
    // false leaves the tile content unclipped while the celebration colour tints the glow.
    TileBlock(
        value = value,
        size = HERO_TILE,
        modifier =
            Modifier.shadow(
                elevation = HERO_GLOW,
                shape = RoundedCornerShape(HERO_TILE * RADIUS_FRACTION),
                clip = false,
                ambientColor = palette.celebration,
                spotColor = palette.celebration,
            ),
        cornerRadius = HERO_TILE * RADIUS_FRACTION,
    )
}

@Composable
private fun LockedBlock(
    value: Long,
    wiggle: () -> Float = { 0f },
) {
    val palette = LocalDorteniaColors.current
    // BottomEnd places the badge over the tile's bottom-right corner.
    Box(contentAlignment = Alignment.BottomEnd) {
        // Only the tile is faded; the badge is a sibling, so it stays fully opaque.
        Box(Modifier.alpha(LOCKED_ALPHA)) {
            TileBlock(
                value = value,
                size = SIDE_TILE,
                cornerRadius = SIDE_TILE * RADIUS_FRACTION,
            )
        }
        Box(
            modifier =
                Modifier
                    .size(LOCK_BADGE)
                    .graphicsLayer { rotationZ = wiggle() * LOCK_WIGGLE_DEGREES }
                    .clip(CircleShape)
                    .background(palette.surfaceElevated),
            contentAlignment = Alignment.Center,
        ) {
            // At 0.58 of a 22dp badge, the padlock is about 12.8dp.
            LockIcon(
                color = palette.textSecondary,
                size = LOCK_BADGE * 0.58f,
            )
        }
    }
}

/** Crown: three points over a gold band, with a jewel. */
@Composable
fun CrownIcon(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and the size is applied last.
    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val gold = Tokens.coinFill
        val crown =
            Path().apply {
                // The outline rises to three points (0.30h, 0.14h, 0.30h) with valleys at 0.52h,
                // and is closed along the base at 0.78h.
                moveTo(w * 0.10f, h * 0.78f)
                lineTo(w * 0.10f, h * 0.30f)
                lineTo(w * 0.28f, h * 0.52f)
                lineTo(w * 0.50f, h * 0.14f)
                lineTo(w * 0.72f, h * 0.52f)
                lineTo(w * 0.90f, h * 0.30f)
                lineTo(w * 0.90f, h * 0.78f)
                close()
            }
        // The shadow is drawn before the fill so it lies underneath.
        iconShadow(crown, gold)
        // The band drawn next spans 0.74h to 0.90h and is slightly wider than the outline,
        // covering its base edge.
        drawPath(crown, depthBrush(gold))
        // the band, slightly deeper gold
        drawRoundRect(
            color = gold.darken(0.22f),
            topLeft = Offset(w * 0.08f, h * 0.74f),
            size = Size(w * 0.84f, h * 0.16f),
            cornerRadius = CornerRadius(w * 0.06f),
        )
        // a jewel
        drawCircle(Tokens.coinHighlight, radius = w * 0.07f, center = Offset(w * 0.5f, h * 0.36f))
    }
}

/** Padlock: arched shackle over a rounded body, with a keyhole. */
@Composable
fun LockIcon(
    color: Color,
    size: Dp,
) {
    // The shackle is the top half of a circle 0.44w across, centered horizontally, with its stroke
    // width tied to the canvas width.
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // shackle
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.28f, h * 0.14f),
            size = Size(w * 0.44f, h * 0.44f),
            style = Stroke(width = w * 0.14f),
        )
        // body
        val body =
            Path().apply {
                addRoundRect(
                    RoundRect(
                        Rect(Offset(w * 0.16f, h * 0.44f), Size(w * 0.68f, h * 0.44f)),
                        CornerRadius(w * 0.13f),
                    ),
                )
            }
        // The body spans 0.44h to 0.88h, so the keyhole drawn after it at 0.66h sits at the body's
        // vertical center.
        drawPath(body, color)
        // keyhole
        drawCircle(
            Color.White.copy(alpha = 0.85f),
            radius = w * 0.075f,
            center = Offset(w * 0.5f, h * 0.66f),
        )
    }
}
