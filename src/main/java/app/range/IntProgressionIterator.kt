/*
 * Walks from first toward finalElement by step, yielding each value and ending once finalElement
 * itself has been returned.
 */
package app.range

import app.collections.IntIterator
import java.util.NoSuchElementException

/**
 * An [Iterator] over a sequence of values of type `Int`.
 */
 class IntProgressionIterator(first: Int, private val finalElement: Int, private val step: Int) : IntIterator() {
    private var shouldContinue = if (step > 0) first <= finalElement else first >= finalElement
    private var next = if (shouldContinue) first else finalElement

    override fun hasNext(): Boolean = shouldContinue

    override fun nextInt(): Int {
        val value = next
        // finalElement must be reachable in whole steps: first 1, step 3, finalElement 7 yields 1,
        // 4, 7, and then hasNext is false.
        if (value == finalElement) {
            if (!shouldContinue) throw NoSuchElementException()
            shouldContinue = false
        } else {
            next += step
        }
        return value
    }
}
