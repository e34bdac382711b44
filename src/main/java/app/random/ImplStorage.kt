/*
 * A ThreadLocal that gives each thread its own default-seeded java.util.Random.
 */
package app.random

import java.util.Random

/**
 * Keeps one generator per thread, made on that thread's first call to [get].
 */
class ImplStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
