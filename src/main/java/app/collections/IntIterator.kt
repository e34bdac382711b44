/*
 * next always forwards to nextInt and is final, so subclasses supply only nextInt and hasNext.
 */
package app.collections

/**
 * An iterator over Int values that hands them out unboxed through [nextInt].
 */
abstract class IntIterator : Iterator<Int> {
    final override fun next(): Int = nextInt()

    abstract fun nextInt(): Int
}
