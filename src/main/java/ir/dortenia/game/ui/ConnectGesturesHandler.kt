/*
 * Turns a drag across the board into a chain of cells and reports it. A DragPathTracker maps
 * pointer positions to cells, using a filter built from Board values and PathRules. After each
 * start or move, syncPath copies the tracker's path into the shared path list, and reportPreview
 * sends the merge result. On release the path is checked, cleared and handed to the merge
 * callbacks. The shared state, path, dragPoint and pendingMerge, is written here and cleared again
 * on release or cancel.
 */
package ir.dortenia.game.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import ir.dortenia.game.engine.Board
import ir.dortenia.game.engine.PathRules
import ir.dortenia.game.engine.Position
import ir.dortenia.game.input.DragPathTracker

/**
 * rows and cols bound the tracker's grid. step and cellSize set its pixel geometry. board supplies
 * the cell values for both the filter and the preview.
 */
class ConnectGesturesHandler(
    private val rows: Int,
    private val cols: Int,
    private val step: Dp,
    private val cellSize: Dp,
    private val board: Board,
    private val dragPoint: MutableState<Offset?>,
    private val path: SnapshotStateList<Position>,
    private val onConnect: (Int) -> Unit,
    private val onPreviewChange: (Long?) -> Unit,
    private val onMergeConfirmed: (List<Position>) -> Unit,
    private val pendingMerge: MutableState<List<Position>?>,
) : PointerInputEventHandler {

    /**
     * Each run builds its own tracker. Only the path list, the drag point and pendingMerge are
     * shared beyond it.
     */
    override suspend fun PointerInputScope.invoke() {
                        // Grid geometry in pixels for the tracker: cells
                        // start every [step], each [cellSize] wide.
                        val stepPx = step.toPx()
                        val cellPx = cellSize.toPx()
                        // A non-empty cell may start a path; after that a
                        // cell may only be appended when PathRules allows it.
                        val tracker = DragPathTracker(rows, cols, stepPx, cellPx, { cur, candidate ->
                            val value = board.valueAt(candidate.row, candidate.column)
                            // The starting cell is accepted only on a non-zero value, with no
                            // PathRules check.
                            if (cur.isEmpty()) value != 0L
                            else PathRules.canAppend(
                                cur.map { board.valueAt(it.row, it.column) },
                                Position(cur.last().row, cur.last().column),
                                Position(candidate.row, candidate.column),
                                value,
                            )
                        })

                        // Sync the tracker's result into the rendered path.
                        // onConnect(newSize) fires only when the path grew.
                        fun syncPath() {
                            // Read after every start or move, so the path list follows the tracker
                            // step by step.
                            val next = tracker.path
                            // Skip the rebuild when the path is unchanged.
                            if (!(path.size == next.size && next.indices.all {
                                    // Compared field by field because the tracker's elements are
                                    // copied into new Position objects below.
                                    path[it].row == next[it].row && path[it].column == next[it].column
                                })) {
                                // Must be computed before clear(), which drops path.size to 0.
                                val grew = next.size > path.size
                                path.clear()
                                next.forEach { path.add(Position(it.row, it.column)) }
                                // Backtracking shrinks the path and so fires nothing. Example: 3
                                // cells to 4 calls onConnect(4), but 4 back to 3 does not.
                                if (grew) onConnect(path.size)
                            }
                        }

                        // Preview the merge result once the path has at
                        // least two cells.
                        fun reportPreview() = onPreviewChange(
                            if (path.size < 2) null
                            else PathRules.resultValue(path.map { board.valueAt(it.row, it.column) })
                        )

                        // In every callback the tracker is updated first, then the list is synced,
                        // then the preview is sent, and finally the drag point is set, so the
                        // preview always reads the synced path.
                        detectConnectDrag(
                            onStart = { pos ->
                                tracker.start(pos.x, pos.y)
                                syncPath()
                                reportPreview()
                                dragPoint.value = pos
                            },
                            onMove = { pos ->
                                tracker.moveTo(pos.x, pos.y)
                                syncPath()
                                reportPreview()
                                dragPoint.value = pos
                            },
                            onEnd = {
                                val snapshot = path.toList()
                                val ok = PathRules.isValidPath(snapshot, board)
                                path.clear()
                                tracker.reset()
                                if (ok) {
                                    // The snapshot was taken before clear(), so it still holds the
                                    // cells. An invalid path ends with no merge call. A valid one
                                    // is also stored in pendingMerge below, after the preview and
                                    // drag point are cleared.
                                    onMergeConfirmed(snapshot)
                                }
                                onPreviewChange(null)
                                dragPoint.value = null
                                if (ok) pendingMerge.value = snapshot
                            },
                            onCancel = {
                                path.clear()
                                tracker.reset()
                                onPreviewChange(null)
                                dragPoint.value = null
                            },
                        )
    }

}
