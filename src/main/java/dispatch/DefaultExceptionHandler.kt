/*
 * Coroutine context element under the CoroutineExceptionHandler key whose handleException does
 * nothing, so exceptions passed to it are discarded.
 */
package dispatch

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DefaultExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    @Volatile private var _preHandler: Any = this

    override fun handleException(context: CoroutineContext, exception: Throwable) {}
}
