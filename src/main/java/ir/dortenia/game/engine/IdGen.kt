/*
 * Hands out increasing ids starting at the constructor value.
 */
package ir.dortenia.game.engine

/** Sequential tile-id generator. */
class IdGen(private var counter: Long) {
    fun next(): Long = counter++
    val current: Long get() = counter
}
