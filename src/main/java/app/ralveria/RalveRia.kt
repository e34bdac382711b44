package app.ralveria

import app.random.AbstractRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class RalveRia : AbstractRandom() {
    /**
     * Read per access: caching would hand one thread's generator to other threads.
     */
    override val impl: Random
        get() = ThreadLocalRandom.current()
}
