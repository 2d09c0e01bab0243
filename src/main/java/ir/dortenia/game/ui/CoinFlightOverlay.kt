package ir.dortenia.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.dortenia.game.format.NumberFormatter
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Coin-burst overlay.
 *
 * Coins burst out around the source, then fly one by one along curved arcs to the HUD
 * target, while a `+N` badge above the source shows the amount. Everything runs on a
 * single clock:
 *  - **t=0 burst** — coins pop out around the source; the badge fades in and springs to scale 1.
 *  - **t=280 staggered pull** — coins leave [FLY_STAGGER_MS] apart, each on a quadratic-Bezier
 *    arc whose control point is offset perpendicular to the chord to the measured target,
 *    shrinking slightly as they fly.
 *  - **t≈740 first land** — [CoinFlightState.release] is called and `onLand(true)` fires.
 *  - **t≈1010 last land** — `onLand(false)` fires.
 *
 * With reduce motion or no measured target no coins fly; only the badge is shown on a
 * longer still clock.
 *
 * The clock is read inside `graphicsLayer` lambdas, so per-frame changes only redraw layers.
 */
val LocalCoinFlight = staticCompositionLocalOf<CoinFlightState?> { null }

private const val COIN_COUNT = 7
private const val FLY_MS = 460f
private const val FLY_STAGGER_MS = 45f
/**
 * Must equal FLY_START_MS + FLY_MS (280 + 460), or the first-land beat drifts from the first
 * coin's arrival.
 */
private const val FIRST_LAND_MS = 740f
/**
 * Must equal FLY_START_MS + (COIN_COUNT - 1) * FLY_STAGGER_MS + FLY_MS (280 + 270 + 460).
 */
private const val LAST_LAND_MS = 1010f
/**
 * This leaves 120 ms after the last landing for the badge fade, which starts at 1130 - 260 = 870
 * ms.
 */
private const val TOTAL_MS = 1130f
/** Clock length when no coins fly (reduce motion or no target). */
private const val STILL_TOTAL_MS = 1400f
private const val FLY_START_MS = 280f
private const val BURST_MS = 200f
private const val BADGE_FADE_IN_MS = 120f
private const val BADGE_FADE_MS = 260f
private const val BADGE_LIFT_DP = 6f
private const val BADGE_RISE_DP = 14f
private const val BADGE_START_SCALE = 0.6f
private val COIN_SIZE = 22.dp
private val SCATTER_RADIUS = 38.dp

/** Pull-out easing for the burst→flight hand-off: resists at first, accelerates out of the source. */
private val PULL_EASING = CubicBezierEasing(0.50f, 0f, 0.90f, 0.55f)

/**
 * On a HUD coin tile, publishes the tile's centre (root coordinates) as the burst target of
 * [LocalCoinFlight]. Does nothing when no state is provided.
 */
@Composable
fun Modifier.coinFlightTarget(): Modifier {
    // With no provided state the modifier is returned unchanged, so tiles can use it
    // unconditionally.
    val state = LocalCoinFlight.current ?: return this
    return onGloballyPositioned { coords ->
        val p = coords.positionInRoot()
        val center = Offset(
            p.x + coords.size.width / 2f,
            p.y + coords.size.height / 2f,
        )
        state.target = center
    }
}

/**
 * Tracks this element's centre (root coordinates) into [ref], so a burst can originate
 * from it.
 */
fun Modifier.trackCentreInRoot(ref: OriginRef): Modifier = onGloballyPositioned { coords ->
    val p = coords.positionInRoot()
    ref.value = Offset(p.x + coords.size.width / 2f, p.y + coords.size.height / 2f)
}

/**
 * The burst overlay. Renders nothing when no burst is in flight, so it can always be
 * composed. [onLand] is invoked by a flying burst at the two landing beats — `first`
 * (`true`) and `last` (`false`). A flight cancelled before a beat doesn't fire it, and the
 * no-motion path fires neither.
 */
@Composable
fun CoinFlightOverlay(
    state: CoinFlightState,
    onLand: (first: Boolean) -> Unit = {},
) {
    if (state.flights.isEmpty()) return
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords -> state.overlayTopLeft = coords.positionInRoot() },
    ) {
        // Render every in-flight burst, not just the newest.
        for (flight in state.flights.toList()) {
            // Keying by id keeps each flight's clock and effect attached to that flight as others
            // are added or removed.
            key(flight.id) { FlightView(state, flight, onLand) }
        }
    }
}

@Composable
private fun FlightView(state: CoinFlightState, flight: CoinFlight, onLand: (Boolean) -> Unit) {
    val reduceMotion = LocalReduceMotion.current
    val colors = LocalDorteniaColors.current
    val density = LocalDensity.current
    val coinPx = with(density) { COIN_SIZE.toPx() }
    val scatterPx = with(density) { SCATTER_RADIUS.toPx() }

    // Single timeline clock; coin positions + badge are derived from it in draw lambdas.
    val clock = remember { Animatable(0f) }
    // On reduce motion no spring runs, so the badge starts at full scale.
    val badgePop = remember { Animatable(if (reduceMotion) 1f else BADGE_START_SCALE) }
    val origin = remember { mutableStateOf<Offset?>(null) }
    val targetAt = remember { mutableStateOf<Offset?>(null) }

    LaunchedEffect(Unit) {
        // The target is read once when the flight starts; later moves of the HUD tile do not
        // redirect coins already in the air.
        val target = state.target
        targetAt.value = target
        if (reduceMotion || target == null) {
            // No motion: unmask now, show the badge at full scale, run the still clock, then finish.
            state.release()
            badgePop.snapTo(1f)
            clock.animateTo(STILL_TOTAL_MS, tween(STILL_TOTAL_MS.toInt(), easing = LinearEasing))
            state.finish(flight); return@LaunchedEffect
        }
        // The badge springs in alongside the coin clock.
        var revealed = false
        var landed = false
        try {
            coroutineScope {
                launch { badgePop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 520f)) }
                // The block runs every frame, so the revealed and landed flags make each beat fire
                // exactly once. With linear easing, coin 0 lands at 280 + 460 = 740 ms
                // (FIRST_LAND_MS). Coin 6 lands at 280 + 6·45 + 460 = 1010 ms (LAST_LAND_MS).
                clock.animateTo(
                    targetValue = TOTAL_MS,
                    animationSpec = tween(TOTAL_MS.toInt(), easing = LinearEasing),
                    block = {
                        if (!revealed && value >= FIRST_LAND_MS) {
                            revealed = true
                            // Unmask and signal the first landing together.
                            state.release()
                            onLand(/* first */ true)
                        }
                        if (!landed && value >= LAST_LAND_MS) {
                            landed = true
                            onLand(false)
                        }
                    },
                )
            }
        } finally {
            // Done or cancelled: release if the first landing never did, then finish.
            if (!revealed) state.release()
            state.finish(flight)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            // Capture the burst origin centre once (root coordinates).
            .onGloballyPositioned { coords ->
                if (origin.value == null) {
                    // Without an explicit source, the origin falls 42% down the overlay. It is
                    // converted to root coordinates by adding the overlay's root offset.
                    origin.value = flight.from
                        ?: Offset(coords.size.width / 2f, coords.size.height * 0.42f) + state.overlayTopLeft
                }
            },
    ) {
        val from = origin.value ?: return@Box
        val target = targetAt.value
        if (!reduceMotion && target != null) {
            // Per-coin scatter points, deterministic so each coin keeps the same path
            // every frame of the flight.
            val spawns = List(COIN_COUNT) { i ->
                val angle = (i * (2.0 * PI / COIN_COUNT) + 0.35).toFloat()
                // The term (i * 37 % 7) gives 0, 2, 4, 6, 1, 3, 5 for i = 0..6. Each coin
                // therefore gets a distinct distance between 0.75 and 1.0 of the scatter radius
                // with no randomness.
                val dist = scatterPx * (0.75f + 0.25f * ((i * 37 % 7) / 6f))
                from + Offset(cos(angle) * dist, sin(angle) * dist * 0.8f)
            }

            repeat(COIN_COUNT) { i ->
                Box(
                    Modifier
                        .size(COIN_SIZE)
                        .graphicsLayer {
                            val t = clock.value
                            val spawn = spawns[i]
                            val pos = coinPosition(t, i, from, spawn, target)
                            // Positions are in root coordinates; subtracting the overlay's
                            // top-left makes them overlay-local. Half the coin size is subtracted
                            // so the coin is centred on the point.
                            translationX = pos.x - state.overlayTopLeft.x - coinPx / 2f
                            translationY = pos.y - state.overlayTopLeft.y - coinPx / 2f
                            val fly = flyProgress(t, i)
                            val popIn = (t / BURST_MS).coerceIn(0f, 1f)
                            // Coins grow from half size to full during the burst, then shrink to
                            // 70% by landing.
                            val banked = 0.5f + 0.5f * popIn
                            val shrink = 1f - 0.3f * fly
                            scaleX = banked * shrink
                            scaleY = banked * shrink
                            // Vanish once landed.
                            alpha = if (fly >= 1f) 0f else popIn
                        },
                ) { CoinIcon(size = COIN_SIZE) }
            }
        }

        // The `+N` badge sits above the source, springs in, and rises and fades out near
        // the end of the clock. It is placed by layout, centred on the origin with its
        // bottom BADGE_LIFT_DP above it.
        val badgeCenter = from
        val badge = Modifier
            .layout { measurable, constraints ->
                val p = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                // The layout takes the whole overlay so the badge can be placed anywhere in it.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    p.place(
                        x = (badgeCenter.x - state.overlayTopLeft.x - p.width / 2f).roundToInt(),
                        y = (badgeCenter.y - state.overlayTopLeft.y - p.height -
                            BADGE_LIFT_DP * density.density).roundToInt(),
                    )
                }
            }
            .graphicsLayer {
                val t = clock.value
                // The fade timing must follow the same clock length that the effect animates, or
                // the badge would vanish early or never fully fade.
                val flightEnd = if (reduceMotion || target == null) STILL_TOTAL_MS else TOTAL_MS
                // Fade out over the last BADGE_FADE_MS of whichever clock is running.
                val fadeStart = flightEnd - BADGE_FADE_MS
                val fade = ((t - fadeStart) / BADGE_FADE_MS).coerceIn(0f, 1f)
                val appear = (t / BADGE_FADE_IN_MS).coerceIn(0f, 1f)
                alpha = appear * (1f - fade)
                scaleX = badgePop.value; scaleY = badgePop.value
                translationY = -fade * BADGE_RISE_DP * density.density
            }
        // Own semantics node, a polite live region, so assistive tech announces the gain.
            .semantics(mergeDescendants = false) {
                liveRegion = LiveRegionMode.Polite
                contentDescription = flight.announcement
            }
            .shadow(elevation = 8.dp, shape = RoundedCornerShape(50))
            .background(colors.surfaceElevated, RoundedCornerShape(50))
            .border(1.5.dp, colors.celebration, RoundedCornerShape(50))
            .padding(start = 10.dp, end = 14.dp, top = 7.dp, bottom = 7.dp)

        Row(
            badge,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoinIcon(size = Tokens.coinIconSize)
            Text(
                "+" + NumberFormatter.format(flight.amount.toLong()),
                color = colors.celebration,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
        }
    }
}

/**
 * Where a coin sits at master-timeline [t]: burst out from the source with
 * [Tokens.gameplayEasing], then — stepped [FLY_STAGGER_MS] per index so they leave
 * one-by-one — move along a quadratic Bezier whose control point is offset
 * perpendicular to the chord, reaching the HUD target after [FLY_MS].
 */
private fun coinPosition(t: Float, i: Int, from: Offset, spawn: Offset, target: Offset): Offset {
    // Burst-out from the source.
    val burst = (t / BURST_MS).coerceIn(0f, 1f)
    val burstPos = from + (spawn - from) * Tokens.gameplayEasing.transform(burst)
    val fly = flyProgress(t, i)
    // Before its own start time, each coin stays at its burst position.
    if (fly <= 0f) return burstPos
    val p = PULL_EASING.transform(fly)
    // Quadratic Bezier: spawn → bow → target. The bow is offset perpendicular to the
    // chord by 18 %, on alternating sides for even and odd coins.
    val mid = (spawn + target) * 0.5f
    val chord = target - spawn
    val sign = if (i % 2 == 0) 1f else -1f
    // Rotating the chord by 90° keeps its length, so the bow's offset is 18% of the
    // spawn-to-target distance.
    val perp = Offset(-chord.y, chord.x) * (0.18f * sign)
    val control = mid + perp
    val q0 = spawn + (control - spawn) * p
    val q1 = control + (target - control) * p
    return q0 + (q1 - q0) * p
}

/** Normalized 0..1 flight progress for coin [i] at master-timeline [t] ([FLY_START_MS] onward). */
private fun flyProgress(t: Float, i: Int): Float {
    // The start time is staggered by index, so coin 0 leaves at 280 ms and coin 6 at 550 ms.
    val start = FLY_START_MS + i * FLY_STAGGER_MS
    return ((t - start) / FLY_MS).coerceIn(0f, 1f)
}
