// Stand-in of the store's in-app billing library (replaces its Payment entry point): no real
// billing; answers UNPAID unless test code flips StoreAccount.paid. Synchronous, caller's thread.
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.util.UUID

class Payment(val context: Context, val config: PaymentConfiguration) {

    /**
     * Reports success at once and never calls connectionFailed, even where the real library fails
     * to bind to the store.
     */
    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val built = ConnectionCallback().apply(callback)
        val connection = StandInConnection(built)
        built.onConnectionSucceed()
        return connection
    }

    /**
     * The registry is ignored and no purchase screen is launched.
     */
    fun purchaseProduct(
        registry: ActivityResultRegistry,
        request: PurchaseRequest,
        callback: PurchaseCallback.() -> Unit
    ) = purchase(request, StoreAccount.inApp, callback)

    fun subscribeProduct(
        registry: ActivityResultRegistry,
        request: PurchaseRequest,
        callback: PurchaseCallback.() -> Unit
    ) = purchase(request, StoreAccount.subscriptions, callback)

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val built = ConsumeCallback().apply(callback)
        val removed = synchronized(StoreAccount) {
            StoreAccount.inApp.removeAll { it.purchaseToken == purchaseToken }
        }
        if (removed) {
            built.onConsumeSucceed()
        } else {
            built.onConsumeFailed(IllegalStateException("Not an owned purchase: $purchaseToken"))
        }
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) = query(StoreAccount.inApp, callback)

    fun getSubscribedProducts(callback: PurchaseQueryCallback.() -> Unit) = query(StoreAccount.subscriptions, callback)

    private fun purchase(request: PurchaseRequest, owned: MutableList<PurchaseInfo>, callback: PurchaseCallback.() -> Unit) {
        val built = PurchaseCallback().apply(callback)
        built.onPurchaseFlowBegan()
        // Only the paid flag decides the outcome; purchaseFailed and failedToBeginFlow are never
        // called here.
        if (!StoreAccount.paid) {
            // The user did not pay
            built.onPurchaseCanceled()
            return
        }
        val info = PurchaseInfo.create(request.productId, UUID.randomUUID().toString(), request.payload ?: "")
        synchronized(StoreAccount) { owned.add(info) }
        built.onPurchaseSucceed(info)
    }

    private fun query(owned: MutableList<PurchaseInfo>, callback: PurchaseQueryCallback.() -> Unit) {
        val built = PurchaseQueryCallback().apply(callback)
        val copy = synchronized(StoreAccount) { owned.toList() }
        built.onQuerySucceed(copy)
    }

    private class StandInConnection(val callback: ConnectionCallback) : Connection {
        private var state: ConnectionState = ConnectionState.Connected

        override fun getState(): ConnectionState = state

        override fun disconnect() {
            state = ConnectionState.Disconnected
            callback.onDisconnected()
        }
    }
}

// The store account of the stand-in: what the user owns, empty at start.
object StoreAccount {
    // Set ONLY by test code: when true, purchases succeed instead of being canceled.
    @JvmField
    var paid = false

    @JvmField
    val inApp = mutableListOf<PurchaseInfo>()

    @JvmField
    val subscriptions = mutableListOf<PurchaseInfo>()
}
