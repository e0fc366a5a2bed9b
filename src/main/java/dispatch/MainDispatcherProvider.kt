@file:JvmName("MainDispatcherProvider")

package dispatch

import android.os.Build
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
    // Handler.createAsync (API 28) is reached by reflection. Older versions lack it, so there the
    // hidden async constructor builds the handler.
    async && Build.VERSION.SDK_INT >= 28 -> Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
    async -> Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType).newInstance(looper, null, true)
    else -> Handler(looper)
}
