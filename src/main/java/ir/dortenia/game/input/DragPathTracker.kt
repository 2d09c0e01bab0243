package ir.dortenia.game.input

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Converts a stream of touch positions in board pixel-space (row-major grid)
 * into a normalized ordered path of selected cells.
 *
 * 1. **Internal interpolation:** [moveTo] inserts evenly-spaced synthetic samples
 *    along the segment from the previous touch position, so fast swipes do not
 *    leave gaps between touched cells.
 *
 * 2. **Center-zone detection:** a touch only selects a cell when the finger is
 *    within centerZoneFraction × cellPx of that cell's center.
 *
 * The tracker is stateful and not thread-safe.
 */
class DragPathTracker(
    private val rows: Int,
    private val cols: Int,
    /** Pixel distance between cell centers (CELL_SIZE + GAP). */
    private val stepPx: Float,
    /** Pixel size of one cell (CELL_SIZE). */
    private val cellPx: Float,
    private val canSelect: (pathSoFar: List<GridCell>, candidate: GridCell) -> Boolean,
    /**
     * Fraction of [cellPx] used as the center-zone radius. A touch must be
     * within this many pixels of a cell's center to register that cell.
     * Smaller values = stricter (less cross-cell leakage on diagonals).
     */
    centerZoneFraction: Float = DEFAULT_CENTER_ZONE_FRACTION,
    /**
     * Fraction of [cellPx] to use as the interpolation step length.
     * Smaller = more samples = more accurate cell detection on fast swipes.
     */
    sampleSpacingFraction: Float = DEFAULT_SAMPLE_SPACING_FRACTION,
) {
    companion object {
        const val DEFAULT_CENTER_ZONE_FRACTION = 0.42f
        const val DEFAULT_SAMPLE_SPACING_FRACTION = 0.25f
    }

    /**
     * Squared once here so cellInZone can compare squared distances without a square root.
     */
    private val zoneRadiusSq: Float = (centerZoneFraction * cellPx).let { it * it }
    /**
     * Floored at one pixel so a tiny cellPx cannot push the sample count toward infinity.
     */
    private val sampleSpacing: Float = (cellPx * sampleSpacingFraction).coerceAtLeast(1f)

    private val _path = ArrayList<GridCell>()
    val path: List<GridCell> get() = _path

    private var lastX = 0f
    private var lastY = 0f

    fun start(x: Float, y: Float) {
        _path.clear()
        lastX = x
        lastY = y
        cellInZone(x, y)?.let { append(it) }
    }

    /**
     * Processes a touch-move event, interpolating through intermediate
     * positions so no cell is skipped on fast swipes.
     */
    fun moveTo(x: Float, y: Float) {
        val dx = x - lastX
        val dy = y - lastY
        val dist = hypot(dx.toDouble(), dy.toDouble())
        // At least one sample, so a zero-length move still re-checks the current cell; e.g. a
        // 100px move with 10px spacing gives 10 samples.
        val steps = ceil(dist / sampleSpacing).toInt().coerceAtLeast(1)
        // Starts at 1 because the previous position was already processed; t reaches exactly 1 on
        // the last sample.
        for (i in 1..steps) {
            val t = i.toFloat() / steps
            process(lastX + dx * t, lastY + dy * t)
        }
        // Updated only after all samples so every step interpolates from the same origin.
        lastX = x
        lastY = y
    }

    fun reset() { _path.clear() }

    /**
     * Returns the cell whose center zone contains (x, y), or null if the
     * position is out-of-bounds or outside every center zone (gap / corner).
     */
    fun cellInZone(x: Float, y: Float): GridCell? {
        // Rounds to the nearest center, so a point in a gap still maps to a neighbor and is then
        // rejected by the zone check.
        val col = ((x - cellPx / 2f) / stepPx).roundToInt()
        val row = ((y - cellPx / 2f) / stepPx).roundToInt()
        // Bounds are checked before the zone test so off-board touches never produce a cell.
        if (row !in 0 until rows || col !in 0 until cols) return null
        val cx = col * stepPx + cellPx / 2f
        val cy = row * stepPx + cellPx / 2f
        val dx = x - cx
        val dy = y - cy
        return if (dx * dx + dy * dy <= zoneRadiusSq) GridCell(row = row, column = col) else null
    }

    private fun process(x: Float, y: Float) {
        val cell = cellInZone(x, y) ?: return
        // Backtrack: drag returns to the second-to-last cell → undo last step.
        if (_path.size >= 2 && cell == _path[_path.size - 2]) {
            _path.removeAt(_path.lastIndex)
            return
        }
        if (cell == _path.lastOrNull()) return
        append(cell)
    }

    private fun append(cell: GridCell) {
        // Cells already in the path are never added again; only backtracking can revisit them.
        if (cell in _path) return
        // The predicate sees the path before the candidate is added.
        if (!canSelect(_path, cell)) return
        _path.add(cell)
    }
}
