@file:JvmName("MainDispatcherProvider")

package dispatch

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Null when creating the handler or HandlerContext throws, so callers must handle a missing
 * dispatcher.
 */
@JvmField
val dispatcher: MainDispatcherBase? = runCatching { HandlerContext(createMainHandler(Looper.getMainLooper(), true)) }.getOrNull()

@Volatile
private var choreographer: Choreographer? = null

fun createMainHandler(looper: Looper, async: Boolean): Handler = when {
    // Handler.createAsync is reached by reflection. If the method is absent, the exception
    // propagates to the caller.
    async -> Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
    else -> Handler(looper)
}
