/*
 * Registers the caller's actions on every stage of a store purchase flow: began, failed to begin,
 * canceled, failed and succeeded.
 */
package app.bridge

import handlers.CallbackBridge
import ir.cafebazaar.poolakey.callback.PurchaseCallback

class PurchaseFlowCallback(
	val onFlowBegan: () -> Any?,
	val onFlowFailed: () -> Any?,
	val onCanceled: () -> Any?,
	val onSucceed: PurchaseResultCallback
) : (PurchaseCallback) -> Unit {
	override fun invoke(callback: PurchaseCallback) {
		callback.purchaseFlowBegan(ActionDispatcher(1, onFlowBegan))
		callback.failedToBeginFlow(ErrorCallback(onFlowFailed, 0))
		callback.purchaseCanceled(ActionDispatcher(2, onCanceled))
		// Failing to begin and failing mid-flow both run onFlowFailed. ErrorCallback drops the
		// throwable, so the two cases look the same to the caller.
		callback.purchaseFailed(ErrorCallback(onFlowFailed, 1))
		callback.purchaseSucceed(CallbackBridge(onSucceed, 2))
	}
}
