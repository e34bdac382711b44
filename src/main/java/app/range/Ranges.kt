package app.range

fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue)
        minimumValue
    else
        this
}

/**
 * Ensures that this value is no greater than the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue] or the [maximumValue] otherwise.
 */
fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue)
        maximumValue
    else
        this
}

/**
 * Ensures that this value lies between [minimumValue] and [maximumValue].
 *
 * @return this value if it's in that range, or [minimumValue] if this value is less than it,
 * or [maximumValue] if this value is greater than it.
 *
 * @throws IllegalArgumentException if [minimumValue] is greater than [maximumValue].
 */
 fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Bounds are checked before clamping, so the result always lies within them.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue)
        minimumValue
    else
        this
}

/**
 * Ensures that this value is no greater than the specified [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue] or the [maximumValue] otherwise.
 */
 fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue)
        maximumValue
    else
        this
}

 fun IntProgression.step(step: Int): IntProgression {
    // The new step takes the sign of this progression's step, so a descending progression stays
    // descending.
    checkStepIsPositive(step > 0, step)
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/**
 * Creates a range from this value up to but excluding the specified [to] value.
 *
 * If the [to] value is less than or equal to this value, the returned range is empty.
 */
 infix fun Int.until(to: Int): IntRange {
    // Computing to - 1 would underflow at Int.MIN_VALUE, and no value lies below it, so the range
    // is empty. For example, 3 until 3 gives 3..2, which is empty.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

 infix fun Int.downTo(to: Int): IntProgression {
    // Counts down by 1. When to is greater than this value, the progression is empty.
    return IntProgression.fromClosedRange(this, to, -1)
}
