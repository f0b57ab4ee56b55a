package threads

import android.os.StrictMode
import java.util.concurrent.CompletableFuture

/** The thread priority and optional StrictMode policy a task runs with. */
class PriorityTask(val priority: Int, val policy: StrictMode.ThreadPolicy?)

/** A future completed by hand with a value or an exception. */
class ResultFuture : CompletableFuture<Any?>() {
    fun set(value: Any?): Boolean = complete(value)

    fun setException(e: Throwable): Boolean = completeExceptionally(e)
}
