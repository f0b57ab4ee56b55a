package handlers

import app.bridge.StorePurchaseReceipt
import ir.cafebazaar.poolakey.entity.PurchaseInfo

/**
 * Mode 2 hands a store PurchaseInfo on to [target] as a StorePurchaseReceipt; mode 3 runs the
 * [target] fallback for a Throwable.
 */
class CallbackBridge(
    val target: Any,
    val mode: Int
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (mode) {
            2 -> {
                val info = value as PurchaseInfo
                (target as (StorePurchaseReceipt) -> Unit)(
                    StorePurchaseReceipt(info.originalJson, info.dataSignature, info.purchaseToken)
                )
            }
            else -> (target as () -> Any?)()
        }
    }
}
