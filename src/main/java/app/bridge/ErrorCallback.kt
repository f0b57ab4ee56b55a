/*
 * Adapts a no-argument action to a Throwable listener, discarding the error.
 */
package app.bridge

class ErrorCallback(
	val action: () -> Any?,
	val mode: Int
) : (Throwable) -> Unit {
	override fun invoke(value: Throwable) {
		action()
	}
}
