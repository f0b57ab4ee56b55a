package app.bridge

class ErrorCallback(
	val action: () -> Unit,
	val mode: Int
) : (Throwable) -> Unit {
	override fun invoke(value: Throwable) {
		action()
	}
}
