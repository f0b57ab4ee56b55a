/*
 * Keeps a store purchase's raw JSON, signature and token together.
 */
package app.bridge

data class StorePurchaseReceipt(
	val originalJson: String,
	val signature: String,
	val purchaseToken: String
)
