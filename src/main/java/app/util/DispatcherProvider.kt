/*
 * Exposes the coroutine Main, IO and Default dispatchers through default methods that implementers
 * may override.
 */
package app.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface DispatcherProvider {
    fun getMainDispatcher(): CoroutineDispatcher = Dispatchers.Main
    fun getIoDispatcher(): CoroutineDispatcher = Dispatchers.IO
    fun getDefaultDispatcher(): CoroutineDispatcher = Dispatchers.Default
}
