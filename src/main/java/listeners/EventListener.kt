/*
 * A single-method listener that takes an event's data, which may be null.
 */
package listeners

fun interface EventListener {
    fun onEvent(data: Any?)
}
