/*
 * Exposes one shared Platform. Each defaultRandomSource call returns a new wrapper that reads the
 * calling thread's ThreadLocalRandom.
 */
package app.platform

import app.random.PlatformThreadLocalRandom
import app.random.RandomSource

/**
 * What the running platform offers; [current] is chosen once.
 */
class Platform {
    /**
     * The per-thread generator of java.util.concurrent, which every supported JVM and Android
     * version has.
     */
    fun defaultRandomSource(): RandomSource = PlatformThreadLocalRandom()

    companion object {
        val current: Platform = Platform()
    }
}
