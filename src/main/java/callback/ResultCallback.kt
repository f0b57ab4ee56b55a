package callback

/** Receives a task's value; failures go to [errorSink]. */
interface ResultCallback {
    val errorSink: ErrorSink

    fun onResult(value: Any?)
}

fun interface ErrorSink {
    fun reject(e: Exception)
}
