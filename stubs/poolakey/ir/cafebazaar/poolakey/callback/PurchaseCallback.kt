// Stand-in of the store billing library's purchase callback builder (replaces its PurchaseCallback).
package ir.cafebazaar.poolakey.callback

import ir.cafebazaar.poolakey.entity.PurchaseInfo

class PurchaseCallback {
    internal var onPurchaseFlowBegan: () -> Any? = {}
    internal var onFailedToBeginFlow: (Throwable) -> Unit = {}
    internal var onPurchaseCanceled: () -> Any? = {}
    internal var onPurchaseFailed: (Throwable) -> Unit = {}
    internal var onPurchaseSucceed: (PurchaseInfo) -> Unit = {}

    fun purchaseFlowBegan(block: () -> Any?) {
        onPurchaseFlowBegan = block
    }

    fun failedToBeginFlow(block: (Throwable) -> Unit) {
        onFailedToBeginFlow = block
    }

    fun purchaseCanceled(block: () -> Any?) {
        onPurchaseCanceled = block
    }

    fun purchaseFailed(block: (Throwable) -> Unit) {
        onPurchaseFailed = block
    }

    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) {
        onPurchaseSucceed = block
    }
}
