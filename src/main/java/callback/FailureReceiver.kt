package callback

/** Receives a failure through [onFailure]. */
fun interface FailureReceiver {
    fun onFailure(error: Throwable)
}
