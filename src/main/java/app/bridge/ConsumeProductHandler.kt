/*
 * One invokable whose mode decides how target and fallback are read. Mode 0 wires a store consume
 * callback to two actions, mode 1 removes a pending runnable from an owner's handler, and any
 * other mode sends null to a receiver.
 */
package app.bridge

import handlers.CallbackBridge
import handlers.HandlerOwner
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import listeners.Signal
import listeners.ValueReceiver

class ConsumeProductHandler(
	val mode: Int,
	val target: Any,
	val fallback: Any
) : (Any?) -> Unit {
	override fun invoke(value: Any?) {
		when (mode) {
			0 -> {
				// A value, target or fallback of the wrong type for the mode throws
				// ClassCastException.
				val callback = value as ConsumeCallback
				callback.consumeSucceed(ActionDispatcher(3, target as () -> Unit))
				callback.consumeFailed(CallbackBridge(fallback as () -> Unit, 3))
			}
			1 -> {
				(target as HandlerOwner).handler.removeCallbacks(fallback as Runnable)
			}
			else -> {
				(fallback as Signal).javaClass
				(target as ValueReceiver).receive(null)
			}
		}
	}
}
