package ir.dortenia.game.engine

/**
 * A playability mask for a grid of a given size: which cells are usable and
 * which are "voids". A void cell can never hold a tile.
 */
class BoardMask private constructor(
    val rows: Int,
    val columns: Int,
    private val playable: BooleanArray,
) {

    /**
     * Computed once; the flat array is never written after construction.
     */
    val playableCount: Int = playable.count { it }

    fun isPlayable(row: Int, column: Int): Boolean {
        // Bounds are checked first, because a column past the edge would otherwise index a cell in
        // the next row.
        return row in 0 until rows && column in 0 until columns && playable[row * columns + column]
    }

    /** The playable rows of [column], top-to-bottom. */
    fun playableRows(column: Int): List<Int> = (0 until rows).filter { isPlayable(it, column) }

    /**
     * Rows of `.`/`X` per row of the grid, top row first — the same shape
     * [parse] consumes. `X` means playable, `.` means void.
     */
    fun toRows(): List<String> = (0 until rows).map { r ->
        (0 until columns).joinToString("") { c -> if (isPlayable(r, c)) "X" else "." }
    }

    /**
     * Compares contents so that masks parsed from identical art are equal despite distinct arrays.
     */
    override fun equals(other: Any?): Boolean =
        other is BoardMask &&
            other.rows == rows && other.columns == columns && other.playable.contentEquals(playable)

    override fun hashCode(): Int = 31 * (31 * rows + columns) + playable.contentHashCode()

    /** Rows joined by `/`, e.g. `XXX/XX./XXX`. */
    override fun toString(): String = toRows().joinToString("/")

    companion object {

        /** Parses rows of `.`/`X` (`X` = playable), top row first. */
        fun parse(rows: List<String>): BoardMask {
            require(rows.isNotEmpty() && rows.all { it.length == rows[0].length }) {
                "mask rows must be non-empty and equal width"
            }
            require(rows.all { row -> row.all { it == 'X' || it == '.' } }) {
                "mask uses only 'X' and '.'"
            }
            val r = rows.size
            val c = rows[0].length
            // Flat index it maps to row it / c and column it % c; with c = 3, index 4 is (1,1).
            val flat = BooleanArray(r * c) { rows[it / c][it % c] == 'X' }
            return BoardMask(r, c, flat)
        }

        fun of(grid: Array<BooleanArray>): BoardMask {
            // Rows must be equal width, or the flattening below would read past a short row.
            require(grid.isNotEmpty() && grid.all { it.size == grid[0].size })
            val r = grid.size
            val c = grid[0].size
            val flat = BooleanArray(r * c) { grid[it / c][it % c] }
            return BoardMask(r, c, flat)
        }
    }
}
