/*
 * Hands AbstractRandom whatever Random implStorage returns, fetched anew on each impl access.
 */
package app.random

import java.util.Random

class StorageRandom : AbstractRandom() {
    private val implStorage: ImplStorage = ImplStorage()

    override val impl: Random
        get() = implStorage.get()
}
