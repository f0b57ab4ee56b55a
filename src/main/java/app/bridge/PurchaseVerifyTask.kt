/*
 * Verifies a store purchase with the server on whatever thread runs it. It sends the provider,
 * module, SKU, purchase data and signature, plus the action and target user when they are set. It
 * then branches on the reply: a consume request posts a ConsumeTask to the handler, and any other
 * accepted reply goes to handlePurchaseError.
 */
package app.bridge

import app.actions.ConsumeTask
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject

class PurchaseVerifyTask(
    val activity: MainActivity,
    val moduleKey: String,
    val productSku: String,
    val purchase: StorePurchaseReceipt,
    val action: String,
    val targetUserId: Int,
    val endpoint: String,
    val token: String
) : Runnable {

    override fun run() {
        val activity = this.activity
        val moduleKey = this.moduleKey
        val productSku = this.productSku
        val purchase = this.purchase
        val action = this.action
        val targetUserId = this.targetUserId
        val endpoint = this.endpoint
        val token = this.token

        try {
            val payload = JSONObject()
                .put("provider", activity.storeProvider)
                .put("module_key", moduleKey)
                .put("product_sku", productSku)
                .put("purchase_data", purchase.originalJson)
                .put("signature", purchase.signature)

            if (!action.isBlank()) {
                payload.put("action", action)
            }
            if (targetUserId > 0) {
                payload.put("target_user_id", targetUserId)
            }

            val response = activity.postJson(endpoint, payload, token)

            // A reply with no ok field counts as false because optBoolean defaults to false. It
            // throws with the server's error text, or with the unknown-error string when the reply
            // has no error field.
            if (!response.optBoolean("ok")) {
                throw IllegalStateException(
                    response.optString("error", activity.getString(R.string.bridge_unknown))
                )
            }

            if (response.optBoolean("consume", false)) {
                val consumeTask = ConsumeTask(activity, purchase, response, 2)
                activity.handler.post(consumeTask)
            } else {
                // An accepted purchase that the server does not mark for consuming goes to
                // handlePurchaseError, which clears purchaseBusy and reports the server's answer.
                activity.handlePurchaseError(response)
            }

        } catch (error: Exception) {
            // Any exception, whether thrown by postJson or by the ok check, clears purchaseBusy
            // and reports a non-busy error.
            activity.purchaseBusy = false
            val reason = error.message ?: activity.getString(R.string.bridge_unknown)
            activity.dispatchBillingStatus(reason, error = true, busy = false)
        }
    }
}
