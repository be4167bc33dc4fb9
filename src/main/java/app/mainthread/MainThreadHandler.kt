/*
 * Produces a Handler for a Looper whose messages are asynchronous where the platform allows it:
 * Handler.createAsync on Android P and later, otherwise a three-argument constructor found by
 * reflection, and a plain Handler as the last fallback. On first use of the object, init builds
 * such a handler for the main looper and wraps it as a coroutine dispatcher.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

object MainThreadHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // runCatching holds any exception from the reflective calls in the Result, so a failure
        // does not abort initialization of the object.
        val result = runCatching {
            createMainHandler(Looper.getMainLooper()).asCoroutineDispatcher()
        }
        val holder = result.getOrNull()
    }

    // Creates an asynchronous handler for the given looper
    @JvmStatic
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun createMainHandler(mainLooper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // createAsync is static, so invoke gets null as its receiver.
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, mainLooper) as Handler
        }

        // Older releases only offer the async constructor through reflection
        return try {
            val constructor: Constructor<Handler> = Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
            constructor.newInstance(mainLooper, null, true)
        } catch (_: NoSuchMethodException) {
            // Only a missing constructor falls back to a handler with normal synchronous messages;
            // the other declared reflection exceptions reach the caller.
            Handler(mainLooper)
        }
    }
}
