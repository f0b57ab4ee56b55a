package y2

interface c_2

/** Receives a value through [e]. */
fun interface d {
    fun e(value: Any?)
}
