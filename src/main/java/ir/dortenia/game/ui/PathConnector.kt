/*
 * Draws parts of the game board: a pointer reader that reports one finger's down, moves, lift or
 * loss, a Canvas that strokes the chosen chain through tile centres and on toward the live finger,
 * and a recessed empty tile. The connector and the empty tiles share one geometry: a tile at row
 * r, column c sits at (c·step, r·step) with size cellSize, so centres line up with placed cells.
 */
package ir.dortenia.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.Dp
import ir.dortenia.game.engine.Position
import ir.dortenia.game.ui.theme.LocalDorteniaColors
import ir.dortenia.game.ui.theme.Tokens

/**
 * Captures a chain drag: reports each pointer position over the board.
 */
internal suspend fun PointerInputScope.detectConnectDrag(
    onStart: (Offset) -> Unit,
    onMove: (Offset) -> Unit,
    onEnd: () -> Unit,
    onCancel: () -> Unit,
) {
    awaitEachGesture {
        // Passing requireUnconsumed = false starts a chain even when another handler already
        // consumed the press.
        val down = awaitFirstDown(requireUnconsumed = false)
        onStart(down.position)
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer disappears from an event, the gesture is reported as
            // cancelled rather than ended.
            val change = event.changes.firstOrNull { it.id == down.id } ?: run {
                onCancel()
                return@awaitEachGesture
            }
            // On lift, the final position is sent as a move before onEnd, so the tile under the
            // finger at release still counts.
            if (!change.pressed) {
                onMove(change.position)
                onEnd()
                return@awaitEachGesture
            }
            if (change.positionChanged()) {
                // Consuming each movement keeps it from also being used by any enclosing gesture
                // handler.
                change.consume()
                onMove(change.position)
            }
        }
    }
}

@Composable
internal fun PathConnector(
    path: List<Position>,
    dragPoint: androidx.compose.runtime.State<Offset?>,
    step: Dp,
    cellSize: Dp,
    reduceMotion: Boolean,
) {
    val colors = LocalDorteniaColors.current
    // The stroke gets wider as the chain grows, scaled by the heat that ChainEscalation returns
    // for the path length.
    val baseWidth = Tokens.connectorWidth + Tokens.connectorWidthHeat * ChainEscalation.heat(path.size)
    val animatedWidth by androidx.compose.animation.core.animateDpAsState(
        targetValue = baseWidth,
        animationSpec = if (reduceMotion) {
            // A zero-length tween makes width changes snap at once when reduce-motion is on.
            androidx.compose.animation.core.tween<Dp>(durationMillis = 0)
        } else {
            androidx.compose.animation.core.spring(
                dampingRatio = 0.7f,
                stiffness = androidx.compose.animation.core.Spring.StiffnessHigh,
            )
        },
        label = "connectorWidth",
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val stepPx = step.toPx()
        val half = cellSize.toPx() / 2f
        // For example, with stepPx 50 and a 44 px cell (half 22), row 1, column 2 centres at (122,
        // 72).
        fun center(p: Position) = Offset(p.column * stepPx + half, p.row * stepPx + half)

        val points = path.map(::center).toMutableList()
        // While a gesture is in progress, dangle the connector toward the finger
        // past the trailing collected tile.
        val live = dragPoint.value
        // The finger point is only added once it is more than 0.35·half from the last centre, e.g.
        // 7.7 px when half is 22.
        if (points.isNotEmpty() && live != null &&
            (live - points.last()).getDistance() > half * 0.35f
        ) {
            points.add(live)
        }
        // With fewer than two points, such as a single tile and no drag, there is no segment to
        // draw.
        if (points.size < 2) return@Canvas

        val trail = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
        }
        drawPath(
            path = trail,
            color = colors.selectionHighlight,
            style = Stroke(
                width = animatedWidth.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}

@Composable
internal fun EmptyCell(cellSize: Dp, x: Dp, y: Dp) {
    val colors = LocalDorteniaColors.current
    Box(
        modifier = Modifier
            .offset(x = x, y = y)
            .size(cellSize)
            .clip(RoundedCornerShape(Tokens.tileCornerRadius))
            .background(colors.surfaceRecessed),
    )
}
