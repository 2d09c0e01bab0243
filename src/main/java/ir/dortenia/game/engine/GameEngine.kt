package ir.dortenia.game.engine

import kotlin.math.max

/**
 * Pure rules engine. Deterministic given (initial state, seed, move sequence).
 *
 * All state transitions return a NEW GameState; nothing is mutated in place.
 */
class GameEngine(
    val rules: GameRules,
    private val rng: Rng,
) {

    data class MoveResult(
        val state: GameState,
        val applied: Boolean,
        val resultValue: Long,
        val goalReached: Boolean,
        val coinsAwarded: Int,
        val gameOver: Boolean = false,
        /** True when the move's result exceeds the best tile reached so far in this run. */
        val isNewBestTile: Boolean = false,
    )

    /** Builds the initial state: full board with freely spawned tiles.
     *  @param shape optional grid size and board mask for this run;
     *  null = free game (GameRules.rows/columns, no mask). */
    fun newGame(
        best: Long = 0L,
        coins: Long = 0L,
        coinThresholdsClaimed: Int = 0,
        shape: BoardShape? = null,
    ): GameState {
        /**
         * Ids start at 0 for every new game; nextTileId carries the counter on into later moves.
         */
        val idGen = IdGen(0L)
        val rows = shape?.rows ?: rules.rows
        val columns = shape?.columns ?: rules.columns
        // Run start = score 0 → spawn difficulty of a fresh run; the board is made playable
        // before the run starts.
        val minimum = rules.initialActiveMin
        val difficulty = rules.effectiveDifficulty(0L)
        val widthFactor = rules.scoreDifficulty(0L)
        /**
         * The spawned board may have no valid move; the run must start playable.
         */
        val board = spawnFullBoard(rows, columns, shape?.mask, idGen, minimum, difficulty, widthFactor).let {
            ensurePlayable(it, idGen, minimum, difficulty, widthFactor)
        }
        return GameState(
            board = board,
            score = 0L,
            best = best,
            lastResultValue = 0L,
            activeMin = minimum,
            stageGoal = rules.firstGoal,
            coins = coins,
            coinThresholdsClaimed = coinThresholdsClaimed,
            nextTileId = idGen.current,
        )
    }

    /** Validates and applies a confirmed path move; handles stage goals and game over.
     *
     *  reliefDelta = temporary difficulty relief used for the post-move refill;
     *  0.0 default = no relief. */
    fun resolvePath(
        state: GameState,
        path: List<Position>,
        reliefDelta: Double = 0.0,
    ): MoveResult {
        // 1. Validity
        if (!PathRules.isValidPath(path, state.board)) {
            return MoveResult(state, applied = false, resultValue = 0L, goalReached = false, coinsAwarded = 0)
        }
        val idGen = IdGen(state.nextTileId)

        // 2. Clear path; the final cell of the path receives the fused result value.
        val values = path.map { state.board.valueAt(it.row, it.column) }
        val newValue = PathRules.resultValue(values)
        val newScore = state.score + newValue
        val endPos = path.last()
        // The fused tile takes a fresh id, so its id differs from the one the end cell held
        // before.
        val endTile = Tile(id = idGen.next(), value = newValue)
        // Path cells are cleared first, then the end cell is set, so the fused tile survives the
        // clearing.
        var board = state.board.with(path.associateWith { null }).withTile(endPos.row, endPos.column, endTile)

        // 3. Gravity + refill with the difficulty for the new score.
        val difficulty = rules.effectiveDifficulty(newScore, reliefDelta)
        val widthFactor = rules.scoreDifficulty(newScore)
        // Unlike newGame and continueRun, no ensurePlayable here; a board without moves is
        // reported as gameOver instead.
        board = applyGravityAndRefill(board, idGen, state.activeMin, difficulty, widthFactor)

        // 4. Game over? (no valid move left on the board)
        val gameOver = !PathRules.hasAnyValidMove(board)

        // 5. Coins for every newly reached score threshold.
        val thresholdsReached = rules.coinThresholdsReached(newScore)
        // Claimed thresholds are subtracted so every threshold pays out once. Example: 5 reached,
        // 3 claimed gives 2 new thresholds × coinRewardPerThreshold; coerceAtLeast keeps the
        // result from going negative.
        val newThresholds = (thresholdsReached - state.coinThresholdsClaimed).coerceAtLeast(0)
        val coinsGained = newThresholds * rules.coinRewardPerThreshold

        // 6. Best tile reached in this run.
        val runMark = maxOf(state.bestTileThisRun, newValue)

        // 7. New state; remembers the id of the fused tile.
        val s = state.copy(
            board = board,
            score = newScore,
            best = max(state.best, newScore),
            lastResultValue = newValue,
            coins = state.coins + coinsGained,
            coinThresholdsClaimed = max(state.coinThresholdsClaimed, thresholdsReached),
            nextTileId = idGen.current,
            bestTileThisRun = runMark,
            lastResultId = endTile.id,
        )

        // Checks the fused value against the stage goal, not the score.
        val goalHit = newValue >= state.stageGoal
        // Compared against the state before this move; runMark already holds the updated value.
        val isNewBestTileThisRun = newValue > state.bestTileThisRun

        return MoveResult(
            state = s,
            applied = true,
            resultValue = newValue,
            goalReached = goalHit,
            coinsAwarded = coinsGained,
            gameOver = gameOver,
            isNewBestTile = isNewBestTileThisRun,
        )
    }

    /** Continues a run for [cost] coins: removes every tile holding the lowest value on the
     *  board, then gravity/refill. Returns null when coins are insufficient or the board is empty.
     *  reliefDelta as in resolvePath. */
    fun continueRun(state: GameState, cost: Int, reliefDelta: Double = 0.0): GameState? {
        if (state.coins < cost) return null
        // Returns null on an empty board, so no coins are charged.
        val lowest = state.board.tiles().minOfOrNull { it.second.value } ?: return null
        val idGen = IdGen(state.nextTileId)
        val cleared = state.board.with(
            state.board.tiles().filter { (_, tile) -> tile.value == lowest }.associate { (pos, _) -> pos to null },
        )
        val difficulty = rules.effectiveDifficulty(state.score, reliefDelta)
        val widthFactor = rules.scoreDifficulty(state.score)
        val refilled = applyGravityAndRefill(cleared, idGen, state.activeMin, difficulty, widthFactor)
        // Gravity alone may leave no valid move, and continuing must hand back a playable board.
        val board = ensurePlayable(refilled, idGen, state.activeMin, difficulty, widthFactor)
        return state.copy(
            board = board,
            coins = state.coins - cost,
            nextTileId = idGen.current,
        )
    }

    /** True iff the NEXT promote() call retires the current minimum (activeMin doubles).
     *  Pure preview without any state change. */
    fun willRetire(state: GameState): Boolean = state.promotionsSinceRetire + 1 >= rules.retireEveryNPromotions

    /** Advances the stage goal. Every [GameRules.retireEveryNPromotions]-th promotion also
     *  doubles activeMin and removes every tile holding the old activeMin, followed by
     *  gravity/refill. In between only promotionsSinceRetire counts up.
     *  reliefDelta as in resolvePath. */
    fun promote(state: GameState, reliefDelta: Double = 0.0): GameState {
        val idGen = IdGen(state.nextTileId)
        val retiresNow = willRetire(state)
        // Retiring doubles the floor. Example: activeMin 2 becomes 4, and all tiles with value 2
        // are removed before refill spawns from the new minimum.
        val newMin = if (retiresNow) state.activeMin * 2 else state.activeMin
        // Retiring removes every tile at the previous activeMin.
        val retired = if (retiresNow) {
            state.board.tiles().filter { it.second.value == state.activeMin }.associate { (pos, _) -> pos to null }
        } else emptyMap()
        val difficulty = rules.effectiveDifficulty(state.score, reliefDelta)
        val widthFactor = rules.scoreDifficulty(state.score)
        // Refill uses newMin, so spawned tiles already follow the raised floor.
        val refilled = applyGravityAndRefill(state.board.with(retired), idGen, newMin, difficulty, widthFactor)
        val board = ensurePlayable(refilled, idGen, newMin, difficulty, widthFactor)
        return state.copy(
            board = board,
            activeMin = newMin,
            // Next goal: at least one multiplier step up and above this run's best tile.
            stageGoal = nextGoalAbove(state.stageGoal, state.bestTileThisRun),
            nextTileId = idGen.current,
            promotionsSinceRetire = if (retiresNow) 0 else state.promotionsSinceRetire + 1,
        )
    }

    /** Next goal tier: at least × goalMultiplier above the current goal and above
     *  bestTileThisRun. Overflow guard: the goal is capped at 2^62. */
    private fun nextGoalAbove(current: Long, bestTile: Long): Long {
        val limit = PathRules.MAX_TILE_VALUE
        val cap = limit / rules.goalMultiplier
        var goal = current
        // do-while always applies at least one multiplier step, even when bestTile is already
        // below the current goal. Example: current 64, multiplier 2, bestTile 200 gives 128, then
        // 256.
        do {
            // Checked before multiplying so goal * goalMultiplier cannot overflow Long; with
            // goalMultiplier 2, cap is 2^61 and any goal above it returns 2^62 directly.
            if (goal > cap) return limit
            goal *= rules.goalMultiplier
        } while (goal <= bestTile)
        return goal
    }

    /** Power-up Hammer: removes a tile + gravity/refill.
     *  difficultyFactor / widthFactor drive the refill spawn. */
    fun hammer(
        state: GameState,
        pos: Position,
        difficultyFactor: Double = 1.0,
        widthFactor: Double = difficultyFactor,
    ): GameState {
        // Hammering an empty or masked cell returns the state unchanged; useHammer still charges
        // its cost.
        if (state.board.tileAt(pos.row, pos.column) == null) return state
        val idGen = IdGen(state.nextTileId)
        val cleared = state.board.withTile(pos.row, pos.column, null)
        val board = ensurePlayable(applyGravityAndRefill(cleared, idGen, state.activeMin, difficultyFactor, widthFactor), idGen, state.activeMin, difficultyFactor, widthFactor)
        return state.copy(board = board, nextTileId = idGen.current)
    }

    /** Power-up Swap: exchanges two tiles (no gravity; if the result has no valid move,
     *  the solvability fallback may reshuffle the whole board). */
    fun swap(
        state: GameState,
        a: Position,
        b: Position,
        difficultyFactor: Double = 1.0,
        widthFactor: Double = difficultyFactor,
    ): GameState {
        // Same position or an empty cell leaves the state as it is.
        if (a == b) return state
        val tileA = state.board.tileAt(a.row, a.column) ?: return state
        val tileB = state.board.tileAt(b.row, b.column) ?: return state
        val idGen = IdGen(state.nextTileId)
        val board = ensurePlayable(state.board.with(mapOf(a to tileB, b to tileA)), idGen, state.activeMin, difficultyFactor, widthFactor)
        return state.copy(board = board, nextTileId = idGen.current)
    }

    /** Power-up Magnet: removes ALL tiles with the value at [pos]; [pos] gets the fused
     *  result value. ≥ 2 source tiles required, otherwise null. */
    fun magnet(
        state: GameState,
        pos: Position,
        difficultyFactor: Double = 1.0,
        widthFactor: Double = difficultyFactor,
    ): GameState? {
        val targetValue = state.board.valueAt(pos.row, pos.column)
        // 0 stands for no tile at pos.
        if (targetValue == 0L) return null
        val sourcePositions = PathRules.cellsWithValue(state.board, targetValue)
        if (sourcePositions.size < 2) return null
        val idGen = IdGen(state.nextTileId)
        // Every tile with this value is fused, wherever it sits, not only adjacent ones.
        val newValue = PathRules.resultValue(List(sourcePositions.size) { targetValue })
        val cleared = sourcePositions.associateWith { null }
        val endTile = Tile(id = idGen.next(), value = newValue)
        val board = state.board.with(cleared).withTile(pos.row, pos.column, endTile)
        val gravityBoard = applyGravityAndRefill(board, idGen, state.activeMin, difficultyFactor, widthFactor)
        val refilled = ensurePlayable(gravityBoard, idGen, state.activeMin, difficultyFactor, widthFactor)
        return state.copy(
            board = refilled,
            nextTileId = idGen.current,
            lastResultValue = newValue,
        )
    }

    // ---------- Power-up wrappers (paid with coins) ----------

    fun useHammer(
        state: GameState,
        pos: Position,
        cost: Int,
        reliefDelta: Double = 0.0,
    ): GameState? {
        if (state.coins < cost) return null
        // The coin check runs before applying and the cost is subtracted after, so coins never go
        // below 0 through spend.
        return spend(hammer(state, pos, difficultyOf(state, reliefDelta), widthOf(state)), cost)
    }

    fun useSwap(
        state: GameState,
        a: Position,
        b: Position,
        cost: Int,
        reliefDelta: Double = 0.0,
    ): GameState? {
        if (state.coins < cost) return null
        // A swap with an empty cell passes this check and still costs coins, because swap returns
        // the state unchanged.
        if (a == b) return null // a no-op must not cost coins
        return spend(swap(state, a, b, difficultyOf(state, reliefDelta), widthOf(state)), cost)
    }

    fun useMagnet(
        state: GameState,
        pos: Position,
        cost: Int,
        reliefDelta: Double = 0.0,
    ): GameState? {
        if (state.coins < cost) return null
        // A magnet with fewer than two matching tiles returns null and charges nothing.
        val result = magnet(state, pos, difficultyOf(state, reliefDelta), widthOf(state)) ?: return null
        return spend(result, cost)
    }

    /** Score-derived difficulty currently in force (for power-up refills). */
    private fun difficultyOf(state: GameState, reliefDelta: Double) = rules.effectiveDifficulty(state.score, reliefDelta)

    /** Spawn-width factor currently in force (= scoreDifficulty). */
    private fun widthOf(state: GameState) = rules.scoreDifficulty(state.score)

    private fun spend(state: GameState, cost: Int): GameState =
        state.copy(coins = state.coins - cost)

    // ---------- spawning & solvability ----------

    private fun spawnFullBoard(
        rows: Int,
        columns: Int,
        mask: BoardMask?,
        idGen: IdGen,
        activeMin: Long,
        difficultyFactor: Double,
        widthFactor: Double,
    ): Board {
        val cells = Array(rows) { row ->
            Array(columns) { column ->
                // Outside the mask there is no tile and no id is consumed.
                if (mask != null && !mask.isPlayable(row, column)) null else Tile(id = idGen.next(), value = spawnValue(activeMin, difficultyFactor, widthFactor))
            }
        }
        return Board.fromCells(rows, columns, cells, mask)
    }

    /** Gravity per column over its playable rows: the remaining tiles sink to the bottom,
     *  the gaps at the top are refilled with freshly spawned tiles. Cells outside the
     *  mask stay empty. */
    private fun applyGravityAndRefill(
        board: Board,
        idGen: IdGen,
        activeMin: Long,
        difficultyFactor: Double,
        widthFactor: Double,
    ): Board {
        val empty = Array(board.rows) { arrayOfNulls<Tile>(board.columns) }
        for (column in 0 until board.columns) {
            val mask = board.mask
            // With a mask only its playable rows take part, so tiles fall past non-playable cells
            // without ever landing in them.
            val playableRows = mask?.playableRows(column) ?: (0 until board.rows).toList()
            val tiles = playableRows.mapNotNull { row -> board.tileAt(row, column) }
            val gaps = playableRows.size - tiles.size
            playableRows.forEachIndexed { index, row ->
                empty[row][column] = if (index < gaps) {
                    Tile(id = idGen.next(), value = spawnValue(activeMin, difficultyFactor, widthFactor))
                } else {
                    tiles[index - gaps]
                }
            }
        }
        return Board.fromCells(board.rows, board.columns, empty, board.mask)
    }

    /** Makes sure the board has at least one valid move: returns it unchanged if it has one,
     *  otherwise tries up to 100 value shuffles, then up to 100 fresh spawns, and finally
     *  forces an adjacent pair. */
    internal fun ensurePlayable(
        board: Board,
        idGen: IdGen,
        activeMin: Long,
        difficultyFactor: Double = 1.0,
        widthFactor: Double = difficultyFactor,
    ): Board {
        if (PathRules.hasAnyValidMove(board)) return board
        repeat(MAX_RESHUFFLE_ATTEMPTS) {
            val reshuffled = shuffleValues(board, idGen)
            if (PathRules.hasAnyValidMove(reshuffled)) return reshuffled
        }
        // Respawn: fresh board with freshly spawned values.
        repeat(MAX_RESHUFFLE_ATTEMPTS) {
            val respawned = spawnFullBoard(board.rows, board.columns, board.mask, idGen, activeMin, difficultyFactor, widthFactor)
            if (PathRules.hasAnyValidMove(respawned)) return respawned
        }
        // Last resort: only playable cells are eligible for the pair.
        return forceAdjacentPair(board, idGen, activeMin)
    }

    /** Last resort: puts two [activeMin] tiles on the first pair of adjacent playable cells
     *  (directions from [PAIR_NEIGHBOURS]). Throws if the board has no such pair. */
    internal fun forceAdjacentPair(board: Board, idGen: IdGen, activeMin: Long): Board {
        for (row in 0 until board.rows) for (column in 0 until board.columns) {
            if (!board.isPlayable(row, column)) continue
            for ((dr, dc) in PAIR_NEIGHBOURS) {
                val nr = row + dr
                val nc = column + dc
                if (board.isPlayable(nr, nc)) {
                    return board.with(
                        mapOf(
                            Position(row, column) to Tile(id = idGen.next(), value = activeMin),
                            Position(nr, nc) to Tile(id = idGen.next(), value = activeMin),
                        ),
                    )
                }
            }
        }
        // Only reached when no playable cell has a playable neighbour in any PAIR_NEIGHBOURS
        // direction, e.g. a mask with a single playable cell or isolated cells.
        error("board has no pair of adjacent playable cells")
    }

    /** Shuffles the tile values over the playable cells; every placed tile gets a fresh id. */
    private fun shuffleValues(board: Board, idGen: IdGen): Board {
        val values = board.tiles().map { (_, tile) -> tile.value }.toMutableList()
        // Fisher-Yates shuffle driven by the engine's rng, so reshuffles stay reproducible for the
        // same seed.
        for (i in values.lastIndex downTo 0) {
            val j = rng.nextInt(i + 1)
            val tmp = values[i]; values[i] = values[j]; values[j] = tmp
        }
        val empty = Array(board.rows) { row ->
            Array<Tile?>(board.columns) { column ->
                // Values only on playable cells; ids are only consumed where a value sits.
                if (board.isPlayable(row, column) && values.isNotEmpty()) Tile(id = idGen.next(), value = values.removeAt(0)) else null
            }
        }
        return Board.fromCells(board.rows, board.columns, empty, board.mask)
    }

    private fun spawnValue(activeMin: Long, difficultyFactor: Double, widthFactor: Double): Long =
        SpawnLogic.nextValue(activeMin, rules, rng, difficultyFactor, widthFactor)

    private companion object {
        const val MAX_RESHUFFLE_ATTEMPTS = 100

        /** Neighbour directions checked by [forceAdjacentPair]: right, down-left, down, down-right. */
        val PAIR_NEIGHBOURS = listOf(0 to 1, 1 to -1, 1 to 0, 1 to 1)
    }
}
