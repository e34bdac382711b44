/*
 * Holds an arithmetic progression of Ints and hands out iterators over it. The constructor rejects
 * a step of 0 and clamps the end to last, so isEmpty and the iterator compare against a value the
 * step actually reaches.
 */
package app.range

import app.collections.IntIterator

/**
 * The values from [first] towards the end, [step] apart. [last] is the last value the step
 * reaches, so iteration stops exactly on it.
 */
open class IntProgression(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
    }

    val first: Int = start

    val last: Int = lastElement(start, endInclusive, step)

    /**
     * Empty when the first value already lies past last in the step's direction: 5 to 3 with step
     * 1 is empty, and 5 to 5 is not.
     */
    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}

/**
 * The last value reached from [start] by whole steps without passing [end]; [end] itself when the
 * progression is empty.
 */
private fun lastElement(start: Int, end: Int, step: Int): Int {
    if (step > 0 && start >= end || step < 0 && start <= end) return end
    // Long arithmetic keeps the span from overflowing, as for Int.MIN_VALUE to Int.MAX_VALUE.
    val span = if (step > 0) end.toLong() - start else start.toLong() - end
    val stepSize = if (step > 0) step.toLong() else -step.toLong()
    // Drops the partial step: 1 to 10 with step 4 has span 9, so reached is 9 - 9 % 4 = 8 and last
    // is 9.
    val reached = span - span % stepSize
    return (if (step > 0) start + reached else start - reached).toInt()
}

fun checkStepIsPositive(isPositive: Boolean, step: Number) {
    if (!isPositive) throw IllegalArgumentException("Step must be positive, was: $step.")
}
