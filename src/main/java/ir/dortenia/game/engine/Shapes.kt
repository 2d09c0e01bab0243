/*
 * Builds ten fixed board outlines as BoardShape values from rows of `X` and `.` cell art, collects
 * them in one ordered list, and finds a shape by searching that list for a matching id. The shapes
 * are created once, when the object is first used, and the same instances are shared by every
 * caller afterward.
 */
package ir.dortenia.game.engine

/**
 * The built-in board shapes. Each shape is given as rows of `X` and `.` cells; [byId] looks a
 * shape up by its id.
 */
object Shapes {

    /**
     * Every shape here is six cells wide, but the height varies: FISH and CROWN have six rows,
     * HEART, MUSHROOM and CAT have seven, and the rest have eight.
     */
    val HEART = BoardShape(
        id = "heart", art = listOf(
            "XX..XX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            ".XXXX.",
            "..XX..",
        ),
    )

    val DIAMOND = BoardShape(
        id = "diamond", art = listOf(
            "..XX..",
            ".XXXX.",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            ".XXXX.",
            "..XX..",
        ),
    )

    val HOUSE = BoardShape(
        id = "house", art = listOf(
            "..XX..",
            ".XXXX.",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "XX..XX",
            "XX..XX",
        ),
    )

    val TREE = BoardShape(
        id = "tree", art = listOf(
            "..XX..",
            ".XXXX.",
            ".XXXX.",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "..XX..",
            "..XX..",
        ),
    )

    val DROP = BoardShape(
        id = "drop", art = listOf(
            "..XX..",
            "..XX..",
            ".XXXX.",
            ".XXXX.",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            ".XXXX.",
        ),
    )

    val MUSHROOM = BoardShape(
        id = "mushroom", art = listOf(
            ".XXXX.",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            ".XXXX.",
            ".XXXX.",
            ".XXXX.",
        ),
    )

    val ROCKET = BoardShape(
        id = "rocket", art = listOf(
            "..XX..",
            ".XXXX.",
            ".XXXX.",
            ".XXXX.",
            ".XXXX.",
            "XXXXXX",
            "XXXXXX",
            "X.XX.X",
        ),
    )

    val FISH = BoardShape(
        id = "fish", art = listOf(
            "X.XXX.",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "X.XXX.",
        ),
    )

    val CAT = BoardShape(
        id = "cat", art = listOf(
            "X....X",
            "XX..XX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            ".XXXX.",
        ),
    )

    val CROWN = BoardShape(
        id = "crown", art = listOf(
            "X.XX.X",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
            "XXXXXX",
        ),
    )

    /**
     * Holds all ten shapes in this order, which differs from the declaration order above (TREE and
     * DROP come after CAT, and ROCKET is last); anything iterating ALL sees this order.
     */
    val ALL: List<BoardShape> = listOf(HEART, DIAMOND, HOUSE, MUSHROOM, CAT, TREE, DROP, FISH, CROWN, ROCKET)

    /**
     * Scans ALL in order and returns the first shape whose id equals [id] exactly, case included,
     * or null when none matches; the ids here are distinct, so at most one can match.
     */
    fun byId(id: String): BoardShape? = ALL.find { it.id == id }
}
