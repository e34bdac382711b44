package app.range

class IntRange
/**
 * Creates a range from the specified [start] and [endInclusive] values.
 */
(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    val start: Int?
        get() = first

    val endInclusive: Int?
        get() = last

    fun contains(value: Int): Boolean = first <= value && value <= last

    /**
     * Checks whether the range is empty.
     * The range is empty if its start value is greater than the end value.
     */
    override fun isEmpty(): Boolean = first > last

    // All empty ranges are equal whatever their bounds, e.g. 1..0 equals 5..2.
    override fun equals(other: Any?): Boolean =
            other is IntRange && (isEmpty() && other.isEmpty() ||
                    first == other.first && last == other.last)

    // Every empty range hashes to -1 so hashing agrees with equals.
    override fun hashCode(): Int =
            if (isEmpty()) -1 else (31 * first + last)

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
