/*
 * Asks the server at endpoint for a purchase challenge, sending the provider, module and SKU. When
 * the reply is ok and carries a usable developer_payload, a PurchaseLaunchTask is posted to
 * activity.handler with that payload. Every other outcome ends in the catch, which releases
 * purchaseBusy and reports the error.
 */
package app.bridge

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject

class PurchaseVerifyRunnable(
    val targetUserId: Int,
    val activity: MainActivity,
    val moduleKey: String,
    val productSku: String,
    val action: String,
    val endpoint: String,
    val apiToken: String,
    val productType: String,
    val offerToken: String,
    val isSubscription: Boolean,
) : Runnable {
    override fun run() {
        try {
            val payload = JSONObject()
                .put("provider", activity.storeProvider)
                .put("module_key", moduleKey)
                .put("product_sku", productSku)
            // A blank action and a user id of 0 or below are left out of the payload.
            if (!action.isBlank()) {
                payload.put("action", action)
            }
            if (targetUserId > 0) {
                payload.put("target_user_id", targetUserId)
            }
            val json = activity.postJson(endpoint, payload, apiToken)
            val developerPayload = json.optString("developer_payload")
            if (json.optBoolean("ok")) {
                val length = developerPayload.length
                // Only a payload of 32 to 256 characters launches the purchase. A missing field
                // reads as empty (length 0) and falls through to the throw, as does a
                // 300-character one.
                if (length in 32..256) {
                    activity.handler.post(
                        PurchaseLaunchTask(
                            activity,
                            productSku,
                            moduleKey,
                            targetUserId,
                            apiToken,
                            productType,
                            offerToken,
                            developerPayload,
                            isSubscription
                        )
                    )
                    // Returning here is what skips the throw below.
                    return
                }
            }
            throw IllegalStateException(json.optString("error", "ساخت چالش خرید انجام نشد."))
        } catch (exception: Exception) {
            // It uses store_unavailable only when the exception has no message.
            activity.purchaseBusy = false
            val message = exception.message ?: activity.getString(R.string.store_unavailable)
            activity.dispatchBillingStatus(message, true, false)
            return
        }
    }
}
