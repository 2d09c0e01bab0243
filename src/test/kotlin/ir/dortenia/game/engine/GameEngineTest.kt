/*
 * Exercises the engine on hand-built 3x3 boards with an Rng that always returns 0. The tests cover
 * merge values and gravity, path rules, coin thresholds, stage promotion, continues, the three
 * power-ups, game-over detection and the save codec. Each case reads a result straight off the
 * returned state, so the expected numbers can be traced from the grids below.
 */
package ir.dortenia.game.engine

import ir.dortenia.game.config.LocalGameConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameEngineTest {
    private val rules = LocalGameConfig().gameRules
    /**
     * A constant Rng keeps refills and new games the same from run to run.
     */
    private val engine = GameEngine(rules, Rng { 0 })

    /** A 3x3 board, row 0 on top; 0 is an empty cell. */
    private fun state(vararg rows: List<Int>, coins: Long = 0L, score: Long = 0L) = GameState(
        board = Board.fromValues(rows.toList()),
        score = score, best = score, lastResultValue = 0L, activeMin = 2L, stageGoal = rules.firstGoal,
        coins = coins, coinThresholdsClaimed = 0, nextTileId = 100L,
    )

    /**
     * Row 0 is 8 16 8, row 1 is 16 2 4 and row 2 is 2 2 4.
     */
    private val mixed = state(listOf(8, 16, 8), listOf(16, 2, 4), listOf(2, 2, 4))

    @Test
    fun mergeRoundsTheSumUpToAPowerOfTwoAndAppliesGravity() {
        // The two bottom-left 2s and then the 4 at row 1, column 2.
        val path = listOf(Position(2, 0), Position(2, 1), Position(1, 2))
        val move = engine.resolvePath(mixed, path)
        assertTrue(move.applied)
        assertEquals(8L, move.resultValue) // 2 + 2 + 4 = 8
        assertEquals(8L, move.state.score)
        assertEquals(8L, move.state.best)
        // The fused tile sits on the last cell; what stood above the cleared cells fell down.
        assertEquals(8L, move.state.board.valueAt(1, 2))
        // After the two bottom cells are cleared, the 16 from row 1 drops to row 2, column 0, and
        // the 2 from the centre drops to row 2, column 1.
        assertEquals(16L, move.state.board.valueAt(2, 0))
        assertEquals(2L, move.state.board.valueAt(2, 1))
        assertEquals(move.state.board.tileAt(1, 2)!!.id, move.state.lastResultId)
        assertEquals(9, move.state.board.tiles().size) // refilled from the top
        // Three 2s sum to 6, and 6 rounds up to the next power of two, 8.
        assertEquals(8L, PathRules.resultValue(listOf(2L, 2L, 2L)))
    }

    @Test
    fun pathRulesRefuseBrokenChains() {
        // A double needs the sum so far to reach it; unequal values and gaps are refused.
        assertFalse(engine.resolvePath(mixed, listOf(Position(1, 1), Position(1, 2))).applied)
        // Both cells hold 8, but column 1 lies between them.
        assertFalse(engine.resolvePath(mixed, listOf(Position(0, 0), Position(0, 2))).applied)
        // A single cell is not a chain.
        assertFalse(engine.resolvePath(mixed, listOf(Position(2, 0))).applied)
        // Two 2s sum to 4, which reaches the 4 that doubles the last value; a lone 2 does not.
        assertTrue(PathRules.canExtend(listOf(2L, 2L), 4L))
        assertFalse(PathRules.canExtend(listOf(2L), 4L))
    }

    @Test
    fun coinsArePaidOncePerScoreThreshold() {
        // Merging the bottom-left 2s adds 4, taking 1996 to 2000 and claiming one threshold.
        val near = state(listOf(8, 16, 8), listOf(16, 2, 4), listOf(2, 2, 4), score = 1996L)
        val move = engine.resolvePath(near, listOf(Position(2, 0), Position(2, 1)))
        assertEquals(rules.coinRewardPerThreshold, move.coinsAwarded)
        assertEquals(1, move.state.coinThresholdsClaimed)
        // A second merge straight after pays nothing more for the threshold already claimed.
        val again = engine.resolvePath(move.state, listOf(Position(1, 2), Position(2, 2)))
        assertEquals(0, again.coinsAwarded)
    }

    @Test
    fun promotionRaisesTheGoalAndEverySecondOneRetiresTheMinimum() {
        // With a 2048 tile this run, the goal doubles to 4096, but the minimum stays at 2 after
        // only one promotion.
        val first = engine.promote(mixed.copy(bestTileThisRun = 2048L))
        assertEquals(4096L, first.stageGoal)
        assertEquals(2L, first.activeMin)
        assertTrue(engine.willRetire(first))
        val second = engine.promote(first)
        assertEquals(4L, second.activeMin)
        assertEquals(0, second.promotionsSinceRetire)
        // Retiring the minimum clears every 2 from the board.
        assertTrue(second.board.tiles().none { it.second.value == 2L })
    }

    @Test
    fun continueRemovesTheLowestValueForItsPrice() {
        // 50 coins cannot meet a cost of 100, so no continue happens.
        assertNull(engine.continueRun(mixed.copy(coins = 50L), cost = 100))
        val next = engine.continueRun(mixed.copy(coins = 150L), cost = 100)!!
        assertEquals(50L, next.coins)
        // After the lowest value is removed, the board still has a legal move.
        assertTrue(PathRules.hasAnyValidMove(next.board))
    }

    @Test
    fun powerUpsChargeTheirCostsAndRefuseWhenShort() {
        val rich = mixed.copy(coins = 500L)
        // The hammer on the top-middle 16 costs 75, so 500 becomes 425, and only the 16 at row 1,
        // column 0 remains.
        val hammered = engine.useHammer(rich, Position(0, 1), cost = 75)!!
        assertEquals(425L, hammered.coins)
        assertEquals(1, PathRules.cellsWithValue(hammered.board, 16L).size) // the 16 on top is gone
        // Swapping the top-left 8 with the 16 beside it costs 120, so 500 becomes 380.
        val swapped = engine.useSwap(rich, Position(0, 0), Position(0, 1), cost = 120)!!
        assertEquals(380L, swapped.coins)
        assertEquals(16L, swapped.board.valueAt(0, 0))
        // Swapping a cell with itself is refused.
        assertNull(engine.useSwap(rich, Position(0, 0), Position(0, 0), cost = 120))
        // The magnet costs 250, so 500 becomes 250.
        val magnet = engine.useMagnet(rich, Position(2, 2), cost = 250)!!
        assertEquals(250L, magnet.coins)
        assertEquals(8L, magnet.lastResultValue) // the two 4s fused
        // The 2x2 board holds four different values, so the magnet has nothing to fuse, even with
        // enough coins.
        assertNull(engine.useMagnet(state(listOf(2, 4), listOf(8, 16), coins = 500L), Position(0, 0), cost = 250))
        assertNull(engine.useHammer(mixed.copy(coins = 10L), Position(0, 0), cost = 75))
        assertNull(engine.useMagnet(mixed.copy(coins = 10L), Position(2, 0), cost = 250))
    }

    @Test
    fun gameOverWhenNoTwoNeighboursMatch() {
        assertFalse(PathRules.hasAnyValidMove(Board.fromValues(listOf(listOf(2, 4), listOf(8, 16)))))
        // The two 2s touch only diagonally, and that still counts as a valid move.
        assertTrue(PathRules.hasAnyValidMove(Board.fromValues(listOf(listOf(2, 4), listOf(8, 2)))))
        val fresh = engine.newGame(best = 7L, coins = 100L)
        assertEquals(rules.rows, fresh.board.rows)
        assertTrue(PathRules.hasAnyValidMove(fresh.board))
    }

    @Test
    fun codecRoundTripsARunAndRefusesOtherVersions() {
        // The heart shape gives the board a mask, which the codec must carry along with the
        // values.
        val masked = engine.newGame(coins = 30L, shape = Shapes.byId("heart"))
        val decoded = GameStateCodec.decode(GameStateCodec.encode(masked))!!
        assertEquals(masked.board.valueGrid(), decoded.board.valueGrid())
        assertEquals(masked.board.mask, decoded.board.mask)
        // Apart from the board object, every field of the state comes back equal.
        assertEquals(masked.copy(board = decoded.board), decoded)
        // Swapping the first line of the encoding for the version 4 makes decode return null.
        assertNull(GameStateCodec.decode("4\n" + GameStateCodec.encode(masked).substringAfter('\n')))
        assertNotNull(Shapes.byId("rocket"))
    }
}
