/*
 * Converts a GameState to line-oriented text and back. encode writes a version line, a "rows
 * columns" line, a line of space-separated numeric fields, then one line per board row with one
 * token per cell. decode reads that same layout and returns null instead of throwing on malformed
 * input. Fields are positional, so the meta order in encode and the indices in decode must change
 * together.
 */
package ir.dortenia.game.engine

/** Versioned multi-line text codec for [GameState] persistence. */
object GameStateCodec {
    /**
     * decode rejects any text whose first line differs from this, so a layout change needs a new
     * number.
     */
    private const val VERSION = 5
    private const val EMPTY = "_"
    private const val VOID = "#"
    private const val HEADER_LINES = 3
    /**
     * Only the first eight meta fields are required; the two after them fall back to zero when
     * absent.
     */
    private const val META_FIELDS = 8

    fun encode(state: GameState): String {
        val board = state.board
        val sb = StringBuilder()
        sb.appendLine(VERSION)
        sb.appendLine("${board.rows} ${board.columns}")
        sb.appendLine(
            "${state.score} ${state.best} ${state.lastResultValue} ${state.activeMin} " +
                "${state.stageGoal} ${state.coins} ${state.coinThresholdsClaimed} " +
                "${state.nextTileId} ${state.promotionsSinceRetire} ${state.bestTileThisRun}",
        )
        for (row in 0 until board.rows) {
            val line = (0 until board.columns).map { col ->
                when {
                    // An unplayable cell is written as VOID even if it holds a tile, so a 1x3 row
                    // can read "# _ 7:4".
                    !board.isPlayable(row, col) -> VOID
                    else -> board.tileAt(row, col)?.let { "${it.id}:${it.value}" } ?: EMPTY
                }
            }
            sb.appendLine(line.joinToString(" "))
        }
        return sb.toString()
    }

    /**
     * Any failed require, number parse or too-short destructuring throws inside runCatching and so
     * yields null.
     */
    fun decode(text: String): GameState? = runCatching {
        val lines = text.trim().lines()
        require(lines.size >= HEADER_LINES)
        require(lines[0].trim().toInt() == VERSION)
        val (rows, columns) = lines[1].trim().split(" ").map { it.toInt() }
        require(rows > 0 && columns > 0)
        require(lines.size >= rows + HEADER_LINES)
        val meta = lines[2].trim().split(" ")
        require(meta.size >= META_FIELDS)

        // A mask is given to the board only when some cell was VOID; otherwise it is null.
        var hasVoid = false
        val playable = Array(rows) { BooleanArray(columns) { true } }
        val tiles = Array(rows) { arrayOfNulls<Tile>(columns) }
        for (row in 0 until rows) {
            val cells = lines[row + HEADER_LINES].trim().split(" ")
            require(cells.size == columns)
            for (col in 0 until columns) {
                tiles[row][col] = when (val cell = cells[col]) {
                    EMPTY -> null
                    VOID -> {
                        playable[row][col] = false
                        hasVoid = true
                        null
                    }

                    else -> cell.split(":").let { (id, value) -> Tile(id.toLong(), value.toLong()) }
                }
            }
        }
        GameState(
            board = Board.fromCells(rows, columns, tiles, if (hasVoid) BoardMask.of(playable) else null),
            score = meta[0].toLong(),
            best = meta[1].toLong(),
            lastResultValue = meta[2].toLong(),
            activeMin = meta[3].toLong(),
            stageGoal = meta[4].toLong(),
            coins = meta[5].toLong(),
            coinThresholdsClaimed = meta[6].toInt(),
            nextTileId = meta[7].toLong(),
            promotionsSinceRetire = meta.getOrNull(8)?.toIntOrNull() ?: 0,
            bestTileThisRun = meta.getOrNull(9)?.toLongOrNull() ?: 0L,
        )
    }.getOrNull()
}
