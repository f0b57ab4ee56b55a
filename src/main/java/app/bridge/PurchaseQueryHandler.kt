/*
 * Handles a store purchase query. Mode 0 registers two copies of itself on the query callback.
 * Mode 1 turns purchase entries into receipts and reports success. Other modes report the
 * throwable as a failure.
 */
package app.bridge

import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.entity.PurchaseInfo

class PurchaseQueryHandler(
	val callback: (Result<List<StorePurchaseReceipt>>) -> Unit,
	val mode: Int
) : (Any?) -> Unit {
	override fun invoke(value: Any?) {
		when (mode) {
			0 -> {
				val queryCallback = value as PurchaseQueryCallback
				// Both children share the same callback, so success and failure reach one
				// listener.
				queryCallback.querySucceed(PurchaseQueryHandler(callback, 1))
				queryCallback.queryFailed(PurchaseQueryHandler(callback, 2))
			}
			1 -> {
				@Suppress("UNCHECKED_CAST")
				val purchases = value as List<PurchaseInfo>
				// Each entry keeps only its JSON, signature and token. An empty list still gives
				// Result.success with an empty list.
				val entitlements = purchases.map {
					StorePurchaseReceipt(it.originalJson, it.dataSignature, it.purchaseToken)
				}
				callback(Result.success(entitlements))
			}
			else -> {
				val error = value as Throwable
				callback(Result.failure(error))
			}
		}
	}
}
