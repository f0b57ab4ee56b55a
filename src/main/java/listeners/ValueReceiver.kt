package listeners

/** What ConsumeProductHandler's mode 2 is handed; it carries nothing. */
interface Signal

/** Receives a value through [receive]. */
fun interface ValueReceiver {
    fun receive(value: Any?)
}
