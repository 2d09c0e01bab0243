package ir.dortenia.game.engine

/**
 * A grid of cells, each holding at most one [Tile]. The Board is an
 * immutable value: every mutation returns a new Board.
 *
 * An optional [BoardMask] makes some cells non-playable ("voids"). A
 * void cell can never hold a tile.
 */
class Board private constructor(
    val rows: Int,
    val columns: Int,
    private val cells: Array<Array<Tile?>>,
    val mask: BoardMask? = null,
) {
    /**
     * Runs on every construction, so every copy made by withTile and with is checked against the
     * mask too.
     */
    init {
        if (mask != null) {
            require(mask.rows == rows && mask.columns == columns) {
                "mask is ${mask.rows}x${mask.columns}, board is ${rows}x${columns}"
            }
            for (r in 0 until rows) {
                for (c in 0 until columns) {
                    // Placing a tile on a void cell through withTile or with fails here with
                    // IllegalArgumentException.
                    require(cells[r][c] == null || mask.isPlayable(r, c)) {
                        "tile in void cell ($r,$c)"
                    }
                }
            }
        }
    }

    /** The tile at [row]/[column], or null if that cell is empty or outside the board. */
    fun tileAt(row: Int, column: Int): Tile? =
        if (isInside(row, column)) cells[row][column] else null

    /** The numeric value at [row]/[column]; 0 for an empty cell. */
    fun valueAt(row: Int, column: Int): Long = tileAt(row, column)?.value ?: 0L

    /** The largest tile value on the board (0 if empty). */
    fun maxTile(): Long {
        // Starting at 0 makes an empty board report 0; values below 1 never raise it.
        var max = 0L
        for (row in cells) {
            for (tile in row) {
                if (tile != null && tile.value > max) max = tile.value
            }
        }
        return max
    }

    fun isInside(row: Int, column: Int): Boolean =
        row in 0 until rows && column in 0 until columns

    /** True if in-bounds and not a void cell — the only kind tiles can occupy. */
    fun isPlayable(row: Int, column: Int): Boolean =
        isInside(row, column) && (mask?.isPlayable(row, column) ?: true)

    /** Number of non-void cells. */
    val playableCount: Int get() = mask?.playableCount ?: (rows * columns)

    /** All occupied cells as (position, tile) pairs, row-major. */
    fun tiles(): List<Pair<Position, Tile>> = buildList {
        for (r in 0 until rows) {
            for (c in 0 until columns) {
                cells[r][c]?.let { add(Position(r, c) to it) }
            }
        }
    }

    /** Position of the tile with [id], or null if it is not on the board. */
    fun positionOf(id: Long): Position? {
        for (r in 0 until rows) {
            for (c in 0 until columns) {
                // Returns the first match in row-major order, so duplicate ids resolve to the
                // topmost, then leftmost, cell.
                if (cells[r][c]?.id == id) return Position(r, c)
            }
        }
        return null
    }

    /** New board with [tile] placed at [row]/[column] (overwrites existing). */
    fun withTile(row: Int, column: Int, tile: Tile?): Board {
        // Copying keeps this board unchanged; an out-of-range row or column throws rather than
        // returning null as tileAt does.
        val next = copyCells()
        next[row][column] = tile
        return Board(rows, columns, next, mask)
    }

    /** New board where [changes] maps positions to their replacement tiles. */
    fun with(changes: Map<Position, Tile?>): Board {
        // Returning the same instance is safe only because boards are never mutated after
        // construction.
        if (changes.isEmpty()) return this
        val next = copyCells()
        for ((pos, tile) in changes) {
            next[pos.row][pos.column] = tile
        }
        return Board(rows, columns, next, mask)
    }

    /** A read-only 2D grid of values — convenient for rendering and tests. */
    fun valueGrid(): List<List<Long>> =
        (0 until rows).map { r -> (0 until columns).map { c -> valueAt(r, c) } }

    /**
     * Copies the arrays, not the tiles; both boards share the same Tile objects.
     */
    private fun copyCells(): Array<Array<Tile?>> =
        Array(rows) { r -> Array(columns) { c -> cells[r][c] } }

    companion object {
        /** Builds a board from explicit cell contents. */
        internal fun fromCells(rows: Int, columns: Int, cells: Array<Array<Tile?>>, mask: BoardMask? = null): Board {
            // The array is kept as given, so the caller must not modify it afterwards.
            return Board(rows, columns, cells, mask)
        }

        /**
         * Builds a board from a grid of values. Non-zero values become tiles
         * with ids starting at [idStart] (numbered left-to-right, top-to-bottom);
         * zeros become empty cells.
         */
        fun fromValues(grid: List<List<Int>>, idStart: Long = 1L, mask: BoardMask? = null): Board {
            // An empty first row passes this check and gives a board with zero columns.
            require(grid.isNotEmpty() && grid.all { it.size == grid[0].size }) {
                "grid must be rectangular and non-empty"
            }
            val rows = grid.size
            val columns = grid[0].size
            val cells = Array<Array<Tile?>>(rows) { Array(columns) { null } }
            // For example, a 2x2 grid [[2,0],[0,4]] with idStart 1 gives ids 1 at (0,0) and 2 at
            // (1,1); zeros consume no id.
            var id = idStart
            for (r in 0 until rows) {
                for (c in 0 until columns) {
                    val v = grid[r][c]
                    cells[r][c] = if (v == 0) null else Tile(id++, v.toLong())
                }
            }
            return Board(rows, columns, cells, mask)
        }
    }
}
