package app.bridge

import handlers.CallbackBridge
import ir.cafebazaar.poolakey.callback.ConsumeCallback

class ConsumeProductHandler(
	val mode: Int,
	val target: Any,
	val fallback: Any
) : (Any?) -> Unit {
	override fun invoke(value: Any?) {
		when (mode) {
			0 -> {
				val callback = value as ConsumeCallback
				callback.consumeSucceed(ActionDispatcher(3, target as () -> Unit))
				callback.consumeFailed(CallbackBridge(fallback as () -> Unit, 3))
			}
			1 -> {
				(target as r2.c_2).d_2.removeCallbacks(fallback as J0.m_2)
			}
			else -> {
				(fallback as y2.c_2).javaClass
				(target as y2.d).e(null)
			}
		}
	}
}
