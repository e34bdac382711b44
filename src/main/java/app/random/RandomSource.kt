/*
 * Lets callers use RandomSource.Default directly as a generator; every nextInt goes to the
 * platform's default source, obtained once when the companion initializes.
 */
package app.random

import app.platform.Platform
import java.io.Serializable

abstract class RandomSource {
    abstract fun nextInt(): Int

    companion object Default : RandomSource(), Serializable {
        private val defaultImpl = Platform.current.defaultRandomSource()

        override fun nextInt(): Int {
            return defaultImpl.nextInt()
        }
    }
}
