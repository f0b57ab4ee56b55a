/*
 * Holds the store connection and a lazily built Payment, and consumes purchases through it. A
 * consume request passes the purchase token and a ConsumeProductHandler. That handler routes the
 * store's success and failure to the caller's two actions.
 */
package app.bridge

import com.bririlix.minierp.MainActivity
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment

class PaymentManager(val activity: MainActivity) {

	var connection: Connection? = null
	/**
	 * Built on first access from ActionDispatcher with code 4 and this manager, then cast to
	 * Payment.
	 */
	val paymentLazy: Lazy<Payment> = lazy { ActionDispatcher(4, this)() as Payment }

	fun getPayment(): Payment = paymentLazy.value

	/**
	 * A null connection counts as not connected.
	 */
	fun isConnected(): Boolean = connection?.getState() == ConnectionState.Connected

	fun consumePurchase(purchase: StorePurchaseReceipt, onSuccess: () -> Any?, onFailure: () -> Any?) {
		val token = purchase.purchaseToken.trim().toString()
		// A blank token fails at once, and the store is never contacted.
		if (token.isBlank()) {
			onFailure()
			return
		}
		getPayment().consumeProduct(
			token,
			ConsumeProductHandler(0, onSuccess, onFailure)
		)
	}
	val connector: Lazy<Any> = lazy(PaymentConfigProvider())
}
