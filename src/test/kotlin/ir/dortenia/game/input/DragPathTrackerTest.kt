/*
 * Drives the drag tracker with raw pixel coordinates on a 3x3 grid and checks the selected path.
 * Moving back onto the previous cell undoes a step, a point in the gap between cells hits nothing,
 * and cells refused by the predicate never join the path.
 */
package ir.dortenia.game.input

import org.junit.Assert.assertEquals
import org.junit.Test

class DragPathTrackerTest {
    /** 3x3 cells of 90 px, 100 px apart: centres at 45, 145, 245. */
    private fun tracker(canSelect: (List<GridCell>, GridCell) -> Boolean = { _, _ -> true }) =
        DragPathTracker(rows = 3, cols = 3, stepPx = 100f, cellPx = 90f, canSelect = canSelect)

    @Test
    fun aDragPicksCellsThroughTheirCentresAndBacktracks() {
        val t = tracker()
        t.start(45f, 45f)
        t.moveTo(245f, 45f)
        assertEquals(listOf(GridCell(0, 0), GridCell(0, 1), GridCell(0, 2)), t.path)
        t.moveTo(145f, 45f) // back onto the second-to-last cell undoes the step
        assertEquals(listOf(GridCell(0, 0), GridCell(0, 1)), t.path)
        t.moveTo(145f, 145f)
        assertEquals(GridCell(1, 1), t.path.last())
        // 95 lies past the 90 px edge of cell 0 but before cell 1 starts at 100.
        assertEquals(null, t.cellInZone(95f, 95f)) // a gap between centres
    }

    @Test
    fun refusedCellsAreSkipped() {
        // Column 1 is refused, so dragging onto the top-middle cell leaves the path at its first
        // cell.
        val t = tracker { _, cell -> cell.column != 1 }
        t.start(45f, 45f)
        t.moveTo(145f, 45f)
        assertEquals(listOf(GridCell(0, 0)), t.path)
    }
}
