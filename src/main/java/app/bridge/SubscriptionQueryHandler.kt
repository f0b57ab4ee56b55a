/*
 * Same query wiring as PurchaseQueryHandler, but results go to a SubscriptionsHandler. A failed
 * query is reported to it as an empty list.
 */
package app.bridge

import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.entity.PurchaseInfo

class SubscriptionQueryHandler(
	val owner: SubscriptionsHandler,
	val mode: Int
) : (Any?) -> Unit {
	override fun invoke(value: Any?) {
		when (mode) {
			0 -> {
				val queryCallback = value as PurchaseQueryCallback
				queryCallback.querySucceed(SubscriptionQueryHandler(owner, 1))
				queryCallback.queryFailed(SubscriptionQueryHandler(owner, 2))
			}
			1 -> {
				@Suppress("UNCHECKED_CAST")
				val purchases = value as List<PurchaseInfo>
				val entitlements = purchases.map {
					StorePurchaseReceipt(it.originalJson, it.dataSignature, it.purchaseToken)
				}
				// The owner is invoked with the list; in mode 0 it treats the value as receipts
				// for the page.
				owner(entitlements)
			}
			else -> {
				// A failed query is reported as no subscriptions
				owner(emptyList<StorePurchaseReceipt>())
			}
		}
	}
}
