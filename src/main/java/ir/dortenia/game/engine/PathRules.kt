package ir.dortenia.game.engine

import kotlin.math.abs

/**
 * Pure path and merge rules.
 * Stateless object; safe to call from any thread.
 */
object PathRules {
    /** Minimum number of cells a drag path must contain. */
    const val MIN_PATH_LENGTH = 2

    /** Largest power of two that still fits in a signed 64-bit result. */
    const val MAX_TILE_VALUE = 1L shl 62

    /** True when two cells touch horizontally, vertically or diagonally. */
    fun areAdjacent(a: Position, b: Position): Boolean =
        a != b && abs(a.row - b.row) <= 1 && abs(a.column - b.column) <= 1

    /**
     * Rule, evaluated against the values of the path built so far:
     *  - equal to the last value: allowed;
     *  - exactly double the last value: allowed only when the sum of the path
     *    so far is at least this value;
     *  - anything else: not allowed.
     */
    fun canExtend(pathValues: List<Long>, candidateValue: Long): Boolean {
        if (pathValues.isEmpty()) return true
        val last = pathValues.last()
        if (candidateValue == last) return true
        // With [2, 2] a candidate of 4 is allowed because the sum is 4; with just [2] it is not,
        // since 2 < 4.
        if (candidateValue == last * 2) {
            return pathValues.sum() >= candidateValue
        }
        return false
    }

    /** Adjacency plus value rules, ignoring blocked cells. */
    fun canAppend(pathValues: List<Long>, last: Position, candidate: Position, candidateValue: Long): Boolean {
        // A zero value is never a legal tile value.
        if (candidateValue == 0L) return false
        return areAdjacent(last, candidate) && canExtend(pathValues, candidateValue)
    }

    /** All cells holding [value]. */
    fun cellsWithValue(board: Board, value: Long): List<Position> =
        board.tiles().filter { it.second.value == value }.map { it.first }

    /**
     * Sum of [values] rounded up to a power of two, capped at [MAX_TILE_VALUE].
     */
    fun resultValue(values: List<Long>): Long {
        var sum = 0L
        for (value in values) {
            sum += value
            // If every value is at most MAX_TILE_VALUE, checking after each addition keeps the sum
            // below 2^63, so it cannot overflow.
            if (sum >= MAX_TILE_VALUE) return MAX_TILE_VALUE
        }
        var pow = 1L
        // Rounds up: a sum of 10 gives 16 and a sum of 8 stays 8. An empty list gives 1.
        while (pow < sum) pow = pow shl 1
        return pow
    }

    /** True when [path] is a legal chain of distinct cells on [board]. */
    fun isValidPath(path: List<Position>, board: Board): Boolean {
        if (path.size < MIN_PATH_LENGTH) return false
        // Each cell may appear only once in a path.
        if (path.toHashSet().size != path.size) return false
        val values = ArrayList<Long>(path.size)
        for (index in path.indices) {
            val tile = board.tileAt(path[index].row, path[index].column) ?: return false
            if (index > 0 && !canAppend(values, path[index - 1], path[index], tile.value)) return false
            values += tile.value
        }
        return true
    }

    /** True when at least one adjacent equal-valued pair exists on the board. */
    fun hasAnyValidMove(board: Board): Boolean {
        // Only equal neighbours are checked because a second cell of double value needs a path sum
        // of at least 2a, which a single cell a can never reach.
        for (row in 0 until board.rows) {
            for (column in 0 until board.columns) {
                val tile = board.tileAt(row, column) ?: continue
                for (dr in -1..1) for (dc in -1..1) {
                    if (dr == 0 && dc == 0) continue
                    val neighbor = board.tileAt(row + dr, column + dc) ?: continue
                    if (neighbor.value == tile.value) return true
                }
            }
        }
        return false
    }
}
