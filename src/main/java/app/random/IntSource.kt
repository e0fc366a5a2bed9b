/*
 * Defines an integer source whose serializable default forwards every nextInt call to one delegate
 * obtained from PlatformSupport.
 */
package app.random

import java.io.Serializable

abstract class IntSource {
    abstract fun nextInt(): Int
    class SerializableIntSource : IntSource(), Serializable {
        override fun nextInt(): Int {
            return delegate.nextInt()
        }
    }

    companion object {
        val DEFAULT: SerializableIntSource = SerializableIntSource()
        val delegate: IntSource = app.platform.PlatformSupport.current.defaultIntSource()
    }
}
