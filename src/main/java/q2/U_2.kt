package q2

/** Receives a failure through [k]. */
fun interface U_2 {
    fun k(error: Throwable)
}
