/*
 * Adapts a java.util.Random to RandomSource by forwarding nextInt to the subclass's impl.
 */
package app.random

import java.util.Random

/**
 * A [RandomSource] that draws its numbers from a [java.util.Random] the subclass supplies.
 */
abstract class AbstractRandom : RandomSource() {
    abstract val impl: Random

    override fun nextInt(): Int = impl.nextInt()
}
