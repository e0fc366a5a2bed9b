/*
 * Supplies the Random object held by its own RandomStorage instance.
 */
package app.random

import java.util.Random

class ThreadLocalRandomProvider: RandomSource() {
    private val storage: RandomStorage = RandomStorage()
    override fun random(): Random {
        return storage.get()
    }
}
