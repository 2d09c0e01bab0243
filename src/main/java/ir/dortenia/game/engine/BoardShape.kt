package ir.dortenia.game.engine

/**
 * A board shape: a [BoardMask] plus a stable [id].
 *
 * @property id the shape's stable identity.
 * @param art the mask's rows (`.`/`X`, [BoardMask.parse]-style), e.g.
 *            `["XX.", "XXX", ".XX"]` — X playable, `.` void.
 */
class BoardShape(val id: String, art: List<String>) {

    /**
     * Parsed eagerly, so invalid art fails when the shape is constructed rather than on first use.
     */
    val mask: BoardMask = BoardMask.parse(art)

    /**
     * Dimensions always come from the mask, so they cannot disagree with it.
     */
    val rows: Int get() = mask.rows
    val columns: Int get() = mask.columns
}
