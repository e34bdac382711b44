/*
 * A RandomSource whose nextInt calls draw from the calling thread's ThreadLocalRandom, fetched
 * again on every call.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class PlatformThreadLocalRandom : AbstractRandom() {
    /**
     * Read per access: caching would hand one thread's generator to other threads.
     */
    override val impl: Random
        get() = ThreadLocalRandom.current()
}
